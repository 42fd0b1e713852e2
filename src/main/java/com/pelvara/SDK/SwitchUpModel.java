/*
 * Chooses which logs to upload and packages their stored rows. switchModel applies each log's
 * DataConfig switch status, and setDataMap and getData turn a log's rows into a gzipped Kryo
 * buffer. All buffers go out in a single kkClient.sendMapLog call, after which onSendFinish
 * deletes the rows of the logs the result lists. sendAllData does the same for a given list of
 * names without checking switch status. setSUM must supply a non-empty app name first, because
 * getData returns null without one.
 */
package com.pelvara.SDK;

import com.pelvara.ThriftClient.KKClient;
import com.pelvara.common.beans.LogData;
import com.pelvara.common.beans.UploadResult;
import com.pelvara.util.GzipBytes;
import com.pelvara.util.KryoUtil;
import com.pelvara.util.LogUtils;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SwitchUpModel {
    private MapParse MP = MapParse.getInstance();
    private KKClient kkClient = KKClient.getInstance();

    /**
     * Logs with switch status 3 that this instance has already tried once.
     */
    private Map<String,Boolean> onceUploadMap = new ConcurrentHashMap<String,Boolean>();

    private String appName;
    private Map<String, String> commonMap;

    private static SwitchUpModel SUM=null;
    private static Object lock = new Object();

    private SwitchUpModel(){}

    /**
     * Takes the lock on every call, not only on the first.
     */
    public static SwitchUpModel getInstance() {

        synchronized (lock){
            if(SUM==null){
                SUM=new SwitchUpModel();
            }
        }
        return SUM;
    }

    public void setSUM(String appname,Map<String, String> commonMap){
        this.appName = appname;
        this.commonMap = commonMap;
    }

    /**
     * Returns 0 when no log had data to send; otherwise it returns the upload's status.
     */
    public int switchModel(Map<String,DataConfig> configDataMap) {


        // One timestamp is passed both to createLogData and to deleteAllData, so reading and
        // clearing use the same value.
        long delTime = System.currentTimeMillis();
        LogUtils.d(" log:  concurrent conf sum: "+configDataMap.size());

        Map<String, ByteBuffer> dataCache = new HashMap<String, ByteBuffer>();
        //传递数据
        for(String confLogName : configDataMap.keySet()){

            DataConfig confData =configDataMap.get(confLogName);

            if(confData == null){
                continue;
            }
            int switchStatus = confData.getSwitchStatus();
            switch (switchStatus){

                // Status 1 uploads on every call.
                case 1:
                    setDataMap(confLogName,delTime,dataCache);
                    break;
                // Status 2 uploads when the cached count passes the threshold, or else when enough
                // time has passed. For example, with threshTime 60000, a first write at 100000 and
                // now at 170000, 70000 > 60000, so the log is uploaded.
                case 2:
                    int tableCount = MP.getM_tableCounts(confLogName);
                    if(tableCount > confData.getThreshhold() && tableCount>0){

                        setDataMap(confLogName,delTime,dataCache);
                    }else{
                        long firstTime = MP.getM_tableFirstTime(confLogName);
                        long temp = delTime - firstTime;

                        if(temp > confData.getThreshTime() && firstTime>0){
                            setDataMap(confLogName,delTime,dataCache);
                        }
                    }break;
                // Status 3 runs once per log per instance. The flag is set after the first attempt
                // whether or not data was found.
                case 3:

                    if (!onceUploadMap.containsKey(confLogName)) {
                        onceUploadMap.put(confLogName, false);
                    }
                    if (!onceUploadMap.get(confLogName)) {

                        setDataMap(confLogName, delTime, dataCache);
                        onceUploadMap.put(confLogName, true);
                    }
                    break;

                default: break;
            }
        }

        if(dataCache.isEmpty()){
            return 0;
        }

        LogUtils.d(" log: Start T ");


        UploadResult uploadresult = kkClient.sendMapLog(dataCache);
        onSendFinish(uploadresult,delTime);
        LogUtils.d(" log:  DMP clear");

        return uploadresult.getStatus();
    }

    /**
     * Clears only the logs named in the result; any other log keeps its rows for a later cycle. An
     * exception for one log is printed and the loop goes on.
     */
    private void onSendFinish(UploadResult uploadResult,long delTime) {

        List<String> upload = uploadResult.getUploadlist();
        if (upload != null) {
            for(int i=0;i<upload.size();i++){
                try {
                    MP.deleteAllData(upload.get(i),delTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtils.d(" log: db clear");
        }
    }

    /**
     * Makes sure the tables exist and skips logs whose cached count is 0. Returns true only when a
     * buffer was added to dataCache.
     */
    public boolean  setDataMap(String logname, long delTime ,Map<String, ByteBuffer> dataCache) {
        try {
            MP.createSqliteTable(logname);
        } catch (Exception e) {
            LogUtils.d("DB","C tb E");
            e.printStackTrace();
        }
        if (MP.getM_tableCounts(logname) == 0) {
            return false;
        } else {
            ByteBuffer dataBuffer = getData(logname, delTime);
            if (null != dataBuffer) {
                dataCache.put(logname,dataBuffer);
                LogUtils.d("find data:"+logname+" "+dataBuffer.remaining());
                return true;
            } else {
                LogUtils.e("getData Error");
                return false;
            }
        }
    }


    /**
     * Builds a LogData with the log name, the common map, today's date as yyyy-MM-dd, the app name
     * and the joined rows, then serializes it with KryoUtil and gzips it. Any failure returns
     * null.
     */
    public ByteBuffer getData(String logName,long delTime)  {
        byte[] bytesdata;
        if(logName==null||logName.isEmpty()){
            LogUtils.e(" LD: miss L name ");
            return null;
        }
        try {

            LogData logDataObj = new LogData();
            logDataObj.setLogName(logName);
            logDataObj.setCommonMap(commonMap);
            Date nowTime = new Date();
            DateFormat time=new SimpleDateFormat("yyyy-MM-dd");
            String temp = time.format(nowTime);
            logDataObj.setWriteDate(temp);
            logDataObj.setAppName(appName);
            if (null == logDataObj.getAppName() || logDataObj.getAppName().isEmpty()) {
                LogUtils.e("Find Null appName");
                return null;
            }

            logDataObj.setData(MP.createLogData(logName, delTime));
            if (logDataObj.getData() == null || logDataObj.getData().isEmpty()) {
                LogUtils.e("Find EmptyData");
                return null;
            }
            byte[] data = null;
            try {
                data = KryoUtil.writeObject(logDataObj);
                bytesdata= GzipBytes.compressToByte(data);
            } catch (Exception e) {
                LogUtils.e("data compress error " + e);
                return null;
            }
            // The limit is 1048576 = 1024*1024 bytes. A log over it is not sent and so keeps its
            // rows.
            if (null != bytesdata
                    && bytesdata.length < (1048576)) {
                return ByteBuffer.wrap(bytesdata);
            } else {
                LogUtils.e(logName + " Len: ["+bytesdata.length+"] has E");
            }
        } catch (Exception e) {
            LogUtils.e(logName + " Encapsulation B E");
            e.printStackTrace();
        }
        return null;
    }

    /**历史遗留缓存数据的发送方法和发送的回调
     * @return
     */
    public boolean sendAllData(List<String> uploadLognames) {

        long delTime = System.currentTimeMillis();
        if (uploadLognames.isEmpty()) {
            LogUtils.e(" log: no use conf");
            return  true;
        }
        int listSize = uploadLognames.size();
        Map<String,ByteBuffer> mdataMap =new ConcurrentHashMap<String,ByteBuffer>();
        for(int i=0;i<listSize;i++){
            if (MP.getM_tableCounts(uploadLognames.get(i)) == 0) {
                LogUtils.d(" log: " + uploadLognames.get(i) + " no data ");
            }else{
                ByteBuffer dataBuffer = getData(uploadLognames.get(i), delTime);
                if(null != dataBuffer){
                    mdataMap.put(uploadLognames.get(i), dataBuffer);
                    LogUtils.d(" log: "+uploadLognames.get(i)+" old immediate ");
                }
            }
        }

        if(mdataMap.isEmpty())
        {
            return true;
        }
        LogUtils.d(" log: old Start T ");

        UploadResult uploadresult = kkClient.sendMapLog(mdataMap);
        onSendFinish(uploadresult,delTime);
        LogUtils.d(" log: old DMP clear");
        return true;
    }

}
