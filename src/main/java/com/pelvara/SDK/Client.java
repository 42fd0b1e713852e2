/*
 * Collects caller log maps into a bounded in-memory queue and runs two background threads over
 * shared static state. The "CT-put" thread drains the queue into MapParse for storage. The
 * "CT-get" thread loads configuration through KKClient, fills configDataMap from per-log property
 * files, and then repeatedly hands those configs to SwitchUpModel. init must succeed before start,
 * because the threads read the paths, commonMap and cVersion that init sets.
 */
package com.pelvara.SDK;

import android.content.ContentResolver;
import android.content.Context;

import com.pelvara.ThriftClient.KKClient;
import com.pelvara.common.beans.LogElement;
import com.pelvara.util.ComFields;
import com.pelvara.util.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Client {

    /**
     * This and the two paths below stay null until init derives them from the package name.
     */
    private static String savePath; // app data folder
    private static String logSavePath; //sqlite path
    private static String confSavePath;

    private static Context context;
    private static ContentResolver contentResolver;
    /**
     * Milliseconds slept between iterations of runUpload; setCheckTime refuses values under 3000.
     */
    private static long checkTime = 10 * 1000L; // interval of the config check & upload loop
    /**
     * Set from ComFields in init and passed to KKClient.LoadConfig.
     */
    private static int cVersion = 0; // config version
    private static String token; // client token
    /**
     * Holds at most 100 elements; addToQueue evicts the oldest entry rather than blocking the
     * caller when the queue is full.
     */
    private static LinkedBlockingQueue<LogElement> logQueue = new LinkedBlockingQueue<LogElement>(100); // log queue
    private Object sendSyn = new Object();
    /**
     * readAllConfig appends every listed name on each call, and uploadRemainingData passes this
     * list to sendAllData.
     */
    private static List<String> allLog = new LinkedList<String>(); // all log
    /**
     * configInit sets true for a name whether or not its config loaded.
     */
    private static Map<String, Boolean> configStatusMap = Collections.synchronizedMap(new HashMap<String, Boolean>()); // whether data config exited 不一定精准
    /**
     * Only configs whose loadConf succeeded land here; runUpload calls switchModel only while this
     * map is non-empty.
     */
    private static final Map<String, DataConfig> configDataMap = Collections.synchronizedMap(new HashMap<String, DataConfig>());
    /**
     * Filled once in init; uploadRemainingData copies it while holding its lock.
     */
    private static final Map<String, String> commonMap = new HashMap<String, String>();
    private static MapParse mapParse = MapParse.getInstance();

    /**
     * All of these are static, so constructing another Client replaces the context, resolver and
     * token seen by every instance and both threads.
     */
    public Client(Context contextin, ContentResolver contentResolverin, String tokenin, boolean debugFin){

        LogUtils.setLogLevel(debugFin);

        context = contextin;
        contentResolver = contentResolverin;
        token = tokenin;
    }

    /**
     * For package "a.b" the database folder becomes "/data/data/a.b/SDKconf/main/" and the config
     * folder "/data/data/a.b/SDKconf/". Returns false if reading device fields throws or MapParse
     * rejects the database path.
     */
    public boolean init(){
        try {
            String pm = context.getPackageName();
            savePath = "/data/data/" + pm;
            logSavePath = savePath + "/SDKconf/main/";
            confSavePath = savePath + "/SDKconf/";

            // Device common parameters
            ComFields comFields = new ComFields(context, contentResolver, confSavePath);
            commonMap.put("sn", comFields.getSn());
            commonMap.put("open_id", comFields.getOpen_id());
            commonMap.put("app_version", comFields.getApp_version());

            LogUtils.d(" cVersion : " + cVersion);
            cVersion = comFields.getCVersion();

        }catch (Exception e){
            LogUtils.e("Client Init Failed: " + e.toString());
            return  false;
        }

        if (!mapParse.setDBPath(logSavePath, context)){
            LogUtils.e("mapParse setDBPath Falied");
            return false;
        }

        return true;
    }

    /**
     * Each call starts two new threads.
     */
    public void start(){

        UploadStart();
        add2SqliteStart();

    }

    /**
     * set check time
     * @param time
     */
    public void setCheckTime(long time){
        // For example, 2000 is ignored and the interval stays at its previous value, 10000 by
        // default.
        if (time < 3000) { // check data config version time is less than 3s
            LogUtils.d("Check Time < 3s");
            return;
        }
        checkTime = time ;
    }

    /**
     * read config
     * @return
     */
    public static boolean readAllConfig() {
        ConfigRead configRead = new ConfigRead();
        Map<String, String> pop = configRead.ReadProperties("ComFields", confSavePath);
        if (pop == null || pop.isEmpty()) {
            LogUtils.e("readAllConfig Failed");
            return false;
        }
        if (pop.containsKey("logName")) {
            String logs = pop.get("logName");
            if (logs == null || logs.isEmpty()) {
                LogUtils.e("read AllConfig Failed names empty");
            }else{
                String [] logNames = logs.split(",");
                for (int i = 0; i < logNames.length; i ++) {
                    String useLog = logNames[i];
                    allLog.add(useLog);
                    try {
                        File f = new File(confSavePath + useLog + ".properties");
                        if (f.exists()) {
                            configInit(useLog);
                            LogUtils.d("CT：" + useLog + "read p");
                        }
                    } catch (Exception e) {
                        LogUtils.d("CT： read p E" + useLog +e.toString());
                    }
                }
            }
            return true;
        }else{
            LogUtils.e("read AllConfig Failed donnot have names");
            return false;
        }

    }

    /**
     * Checking capacity and then removing the head keeps put from waiting on a full queue. Returns
     * false only if one of these steps throws.
     */
    public boolean addToQueue(LogElement element){
        try {
            if(logQueue.remainingCapacity() == 0){ // queue is full, remove the head value
                logQueue.remove();
            }
            logQueue.put(element);
            LogUtils.d("logsize:" + logQueue.size());
        }catch (Exception e){
            LogUtils.e(" write into Queue E " + e.getStackTrace());
            return  false;
        }
        return true;
    }

    /**
     * A successful load stores the config and pushes its rule and thresholds into MapParse.
     * Otherwise the placeholder rule {"-1"} is registered for the name, replacing any earlier
     * rule.
     */
    public static void configInit(String logName){

        DataConfig dataConfig = new DataConfig(logName, confSavePath);

        if (dataConfig.loadConf()){

            configDataMap.put(logName, dataConfig);

            mapParse.updateRule(logName, dataConfig.getRule()); // update rule for mapcreatetable and mapconverse
            int threshMax = dataConfig.getThreshMAX();
            LogUtils.d(" CT："  + "thresh Max: " + threshMax);
            // Integer division: the default threshMax of 300 gives 60, and 4 gives 0.
            int threshCut = threshMax / 5; // switch to cut mode
            mapParse.setThreshCount(threshMax, threshCut);

        }else{

            String[] rule2 = {"-1"};
            LogUtils.e("-rule: " + Arrays.toString(rule2));

            mapParse.updateRule(logName, rule2);

        }

        Client.configStatusMap.put(logName, true);

    }

    /**
     * Rejects a null or empty name or map. Otherwise returns true even if addToQueue reported a
     * failure.
     */
    public synchronized boolean sentLog(String logName, Map<String, String> map){
        if (logName == null || logName.isEmpty()) {
            LogUtils.e(" log is Empty ");
            return false;
        }

        if (map == null || map.isEmpty()) {
            LogUtils.e(" map is Empty ");
            return false;
        }

        LogUtils.d("get " + logName);
        LogElement element = new LogElement(logName, map);
        addToQueue(element);

        return true;
    }

    public void add2SqliteStart(){
        new Thread(new Runnable() {
            public void run() {
                runAdd2Sqlite();
            }
        }, "CT-put").start();
    }

    /**
     * Loops forever. Each poll waits up to 10 seconds, and a timeout yields null and simply polls
     * again. Elements with an empty name or empty data are dropped, and any exception is
     * swallowed, so the thread never exits.
     */
    public static void runAdd2Sqlite(){
        while (true){
            try {
                LogElement element = logQueue.poll(10, TimeUnit.SECONDS); // if time out, return null
                if (element == null) {
                    continue;
                }
                if (element.getLogName() == null || element.getLogName().isEmpty()){
                    continue;
                }

                if (element.getData().isEmpty()){
                    continue;
                }

                LogUtils.d("get log "+ element.getLogName() + " from queue");
                //map parse and add to sqlite
                mapParse.addToSqlite(element.getData(), element.getLogName());
            }catch (Exception e){
                continue;
            }
        }
    }

    public void UploadStart(){
        new Thread(new Runnable() {
            public void run() {
                runUpload();
            }
        }, "CT-get").start();
    }


    /**
     * The first pass skips all sleeping. LoadConfig is retried until it returns DOWN or
     * NONEED_DOWN; after that, each pass only runs switchModel over the loaded configs. Timeouts
     * from either call raise checkTimeMark, any other outcome resets it to -1, and an
     * InterruptedException is logged before the loop resumes.
     */
    public static void runUpload(){

        KKClient kkClient = KKClient.getInstance();

        KKClient.EnumLoadConfig loadConfigResult = KKClient.EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;

        SwitchUpModel switchUpModel = SwitchUpModel.getInstance();
        switchUpModel.setSUM(token, commonMap);

        boolean isBoot = true;
        int checkTimeMark = -1;
        // Extra back-off in milliseconds. Index 0 is never reached, because the extra sleep needs
        // checkTimeMark above 0.
        int [] checkNetTimeGap = {20000, 30000, 60000, 120000, 300000, 600000};

        while (true) {
            int serverStatus;

            try {

                if (!isBoot) { // not start, and sleep
                    Thread.sleep(checkTime);
                    LogUtils.d(" CT：" + "m line run ");

                    // Tracing from -1: the first timeout makes the mark 0, so no extra wait. The
                    // second makes it 1, adding 30000 ms after checkTime. From the sixth timeout
                    // onward the mark is clamped to 5, giving 600000 ms.
                    if (checkTimeMark > 0) { // repeated timeouts -> wait an extra, growing gap
                        checkTimeMark = checkTimeMark >= checkNetTimeGap.length ? checkNetTimeGap.length - 1 : checkTimeMark;
                        Thread.sleep(checkNetTimeGap[checkTimeMark]);
                    }
                }
                isBoot = false;

                // Loading runs while the stored result is FAIL or TIMEOUT. After DOWN or
                // NONEED_DOWN it is not repeated.
                if (loadConfigResult == KKClient.EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL
                        || loadConfigResult == KKClient.EnumLoadConfig.LOAD_CONFIG_RESULT_TIMEOUT) {
                    loadConfigResult = kkClient.LoadConfig(token, logSavePath, confSavePath, cVersion);
                    switch (loadConfigResult) {
                        case LOAD_CONFIG_RESULT_DOWN: //download one time
                        case LOAD_CONFIG_RESULT_NONEED_DOWN:
                            // Runs only in the pass where loading succeeds, because
                            // loadConfigResult then stops matching FAIL or TIMEOUT.
                            readAllConfig();
                            uploadRemainingData();
                            LogUtils.d("Load Config Success");
                            break;
                        case LOAD_CONFIG_RESULT_TIMEOUT: // time out, and to load config again
                            checkTimeMark += 1;
                            // This continue skips the switchModel check for this pass.
                            continue;
                        case LOAD_CONFIG_RESULT_FAIL: // for high level structure and config issue
                            checkTimeMark = -1;
                            continue;
                    }
                }

                if (!Client.configDataMap.isEmpty()) {
                    LogUtils.d(" CT："  + "m line check");
                    serverStatus = switchUpModel.switchModel(Client.configDataMap);
                    // A status of 2 is treated as a timeout and feeds the same back-off as a load
                    // timeout.
                    if (serverStatus == 2) { // time out
                        checkTimeMark += 1; // time gap self increse
                        LogUtils.d("Timeout Find");
                        continue;
                    }else{
                        checkTimeMark = -1;
                    }
                }

            }catch (InterruptedException e){
                LogUtils.e(" CT："  + "m line Interrupted");
                e.printStackTrace();
            }

        }

    }

    /**
     * Copies commonMap under its lock into a fresh map so SwitchUpModel gets its own map, then
     * asks it to send all data for every name in allLog.
     */
    public static void uploadRemainingData(){

        SwitchUpModel switchUpModel = SwitchUpModel.getInstance();

        Map<String, String> cMap = new HashMap<String, String>();

        synchronized (commonMap) {
            for (String key : commonMap.keySet()) {
                cMap.put(key, commonMap.get(key));
            }
        }

        LogUtils.d("commonMap : " + cMap.toString());

        switchUpModel.setSUM(token, cMap);
        switchUpModel.sendAllData(allLog);

    }


}
