/*
 * Acts as a Thrift client for a log service: it fetches an app's log configuration, checks it and
 * writes it out as properties files, and uploads compressed, serialized log payloads keyed by log
 * name. One instance, created lazily by getInstance, owns a framed binary Thrift connection to an
 * address that is resolved once when the class loads. Each network method opens the socket on
 * entry and closes it in a finally block, and these methods are synchronized so calls take turns
 * on that connection. LoadConfig passes the server reply through checkLength and then
 * onDownConfSuccess, which checks the decoded AppConf before writing any file and records appName,
 * cVersion and each log's rule for later reads.
 */
package com.pelvara.ThriftClient;

import com.pelvara.SDK.ConfigWrite;
import com.pelvara.common.beans.LogData;
import com.pelvara.common.beans.UploadResult;
import com.pelvara.common.logservice.AppConf;
import com.pelvara.common.logservice.LogConf;
import com.pelvara.common.logservice.LogService;
import com.pelvara.util.GzipBytes;
import com.pelvara.util.KryoUtil;
import com.pelvara.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class KKClient {

    /**
     * Result of LoadConfig: NONEED_DOWN when the server sends zero bytes, DOWN when a
     * configuration was parsed and written, TIMEOUT when the transport timed out, and FAIL for
     * every other outcome.
     */
    public enum EnumLoadConfig {
        LOAD_CONFIG_RESULT_FAIL,
        LOAD_CONFIG_RESULT_NONEED_DOWN,
        LOAD_CONFIG_RESULT_DOWN,
        LOAD_CONFIG_RESULT_TIMEOUT
    }

    // the log service's address, from SDK.properties
    private static int PORT = Integer.parseInt(SDKConfig.get("logservice.port"));
    private static String domain = SDKConfig.get("logservice.domain");


    /**
     * Socket timeout in milliseconds, handed to TSocket; the network methods check the resulting
     * TTransportException for the TIMED_OUT type.
     */
    private static int clientTimeout = 60000;

    /**
     * Stays null until onDownConfSuccess accepts a configuration whose token matches the caller's
     * token.
     */
    private String appName;
     /**
      * Holds the server version from the last accepted configuration; it is written to ComFields
      * as cVersion.
      */
     private int cVersion;
    /**
     * Maps each log name to its rule, filled during config loads; it is never cleared, so names
     * from earlier loads stay unless a later load overwrites them.
     */
    private Map<String, String> allConfMap = new HashMap<String, String>();

    private static String webIP;

    /**
     * Runs after PORT and domain are set, because static initializers run in textual order. Any
     * failed lookup keeps the fallback address, so class loading does not fail here.
     */
    static
    {
        // fallback address, used when the domain cannot be resolved
        webIP = "203.0.113.10";
        
        InetAddress add = null;
        try {
            add = InetAddress.getByName(domain);
            webIP = add.getHostAddress();
            LogUtils.d("=== " + webIP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            LogUtils.e("unknown host: " + e.getStackTrace());
        }catch (Exception e){
            LogUtils.e("unknown Exception: " + e.getStackTrace());
        }catch (Throwable e){
            LogUtils.e("unknown error: " + e.getStackTrace());
        }
    }
    
    /**
     * Built for each instance from webIP and PORT, which class initialization has already set; the
     * socket only connects when a method calls open.
     */
    private TTransport transport = new TFramedTransport(new TSocket(webIP, PORT, clientTimeout));
    private TProtocol protocol = new TBinaryProtocol(transport);

    private LogService.Client client = new LogService.Client(
            protocol);
    /**
     * The single shared instance; lock guards its lazy creation.
     */
    private static KKClient kkClient = null;
    private static Object lock = new Object();

    private KKClient() {

    }

    /**
     * The null check sits inside the lock, so two first callers cannot both construct an instance.
     */
    public static KKClient getInstance() {
        synchronized (lock) {
            if (null == kkClient) {
                kkClient = new KKClient();
            }
        }
        return kkClient;
    }

    public String getAppName() {
        return this.appName;
    }

    /**
     * Status is 0 when every key was accepted, 2 on a transport timeout, and 4 when the server
     * rejected at least one key or the upload failed otherwise. The returned list holds only the
     * keys accepted before any failure.
     */
    public synchronized UploadResult sendMapLog(Map<String, ByteBuffer> dataMap) {
        int sendStatus = 0;
        UploadResult result = new UploadResult();
        List<String> list = new ArrayList<>();
        try {
            // The connection is opened once, and all keys go over it before the finally block
            // closes it.
            if (!transport.isOpen()) {
                transport.open();
            }
            LogUtils.d( "=== step1");
            for (String key : dataMap.keySet()) {
                LogUtils.d( "sLog " + key + " start");
                // A false reply makes the status 4, but the loop continues, so later keys are
                // still sent. An exception leaves the loop instead and skips every key not yet
                // sent. Keys go in the map's iteration order.
                if (client.sendLog(" ", 0, key, dataMap.get(key))) {
                    list.add(key);
                    LogUtils.d("sLog " + key + " success");
                } else {
                    sendStatus = 4;
                    LogUtils.d( "sLog " + key + " fail");
                }
            }
            LogUtils.d(" === step2");
        } catch (TTransportException e) {
            if (e.getType() == TTransportException.TIMED_OUT) {
                sendStatus = 2;
            } else {
                sendStatus = 4;
            }
            LogUtils.e(" === " + e.getMessage() + " " + e.getType() + "Connect to the server E");
            e.printStackTrace();
        } catch (TApplicationException e) {
            sendStatus = 4;
            LogUtils.e(" === " + e.getMessage() + " " + e.getType() + "info transfer E");
            e.printStackTrace();
        } catch (TException e) {
            sendStatus = 4;
            LogUtils.e(" === " + e.getMessage() + "  transfer E");
            e.printStackTrace();
        }catch (Exception e){
            sendStatus = 4;
            LogUtils.e(" === " + e.getMessage() + "  unkonw E");
            e.printStackTrace();
        } finally {
            // This runs on success and on every caught failure, so the socket is never left open
            // between calls.
            if (transport.isOpen()) {
                transport.close();
            }
        }
        LogUtils.d(" === UpResult:" + sendStatus);
        result.setStatus(sendStatus);
        result.setUploadlist(list);
        return result;
    }

    /**
     * Zero bytes means no new configuration and one byte means a bad token. Any other length is
     * accepted only from 61 to 20480 bytes: 60 gives FAIL, 61 gives DOWN, 20480 gives DOWN, and
     * 20481 gives FAIL.
     */
    private EnumLoadConfig checkLength(int dataLength) {
        switch (dataLength) {
            case 0:
                LogUtils.d("AppConf version is same or no conf");
                return EnumLoadConfig.LOAD_CONFIG_RESULT_NONEED_DOWN;
            case 1:
                LogUtils.d("App Token is error");
                return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
            default:
                if (dataLength > 1024 * 20 || dataLength <= 60) {
                    LogUtils.e(" Recv error conf Data ");
                    return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
                } else {
                    return EnumLoadConfig.LOAD_CONFIG_RESULT_DOWN;

                }
        }
    }

    private EnumLoadConfig onDownConfSuccess(final ByteBuffer data, final String token, final String confSavePath) {
        byte[] appConfByte = null;
        AppConf appConf = null;
        // Copies the buffer's remaining bytes. For a direct buffer, get moves the position to the
        // limit. A heap buffer is read straight from its backing array and its position is left in
        // place.
        int dataLength = data.remaining();
        appConfByte = new byte[dataLength];
        if (data.isDirect()) {
            data.get(appConfByte, 0, dataLength);
        } else {
            System.arraycopy(data.array(), data.position(), appConfByte, 0, dataLength);
        }
        try {
            // The payload is gzip data wrapping a Kryo-serialized AppConf. Any decode or cast
            // error ends the load as FAIL before any state changes.
            appConf = (AppConf) KryoUtil.readObject(GzipBytes.uncompress(appConfByte));
        } catch (Exception e) {
            LogUtils.e("app data parse error ");
            return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
        }
        if (null == appConf) {
            LogUtils.e("Get Null AppConf From Server Error");
            return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
        }

        if (appConf.getAppStatus() <= 0 || null == appConf.getAppToken()
                || null == appConf.getLogConf() || appConf.getThreshMAX() <= 0) {
            LogUtils.e("Get Null AppConf Fields From Server Error");
            return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
        }
        String app = appConf.getAppToken();
        // A configuration issued for a different token is rejected, so appName and cVersion keep
        // their previous values.
        if (!app.equals(token)) {
            LogUtils.e("GetAppConf[" + app + "] From Server Error"
                            + ", supost to be " + token
            );
            return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
        }
        this.appName = app;

        this.cVersion = appConf.getSVersion();

        Map<String, String> verMap=new HashMap<String, String>();
        verMap.put("cVersion",String.valueOf(cVersion));

        StringBuffer sb=new StringBuffer();

        String threshMax = String.valueOf(appConf.getThreshMAX());
        int AppStatus = appConf.getAppStatus();
        Map<String, LogConf> logConf = appConf.getLogConf();

        // Every log name is checked before anything is written, so a single bad name causes a FAIL
        // with no properties file written.
        for (String logName : logConf.keySet()) {
            if (!isWithinFolder(confSavePath, logName)) {
                LogUtils.e("Get Invalid LogName From Server Error");
                return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
            }
        }

        ConfigWrite configWrite = new ConfigWrite();
        for (Map.Entry<String, LogConf> entry : logConf.entrySet()) {
            LogConf lc = entry.getValue();

            // Combines the app-level and log-level statuses into the SwitchStatus value stored in
            // that log's file.
            int status = Switch(AppStatus, lc.getLogStatus());
            Map<String, String> map = new HashMap<String, String>();
            map.put("AppName", app);
            map.put("LogName", entry.getKey());
            map.put("LogStatus", String.valueOf(lc.getLogStatus()));
            map.put("AppStatus", String.valueOf(AppStatus));
            map.put("Threshhold", String.valueOf(lc.getThreshNum()));
            map.put("ThreshTime", String.valueOf(lc.getThreshTime()));
            map.put("Rule", lc.getLogDefine());
            map.put("SwitchStatus", String.valueOf(status));
            map.put("threshMax", threshMax);
            sb.append(entry.getKey()+",");
           // The rule is recorded in memory in the same pass that writes the log's file.
           allConfMap.put(entry.getKey(), lc.getLogDefine());

            configWrite.WriteProperties(entry.getKey(), map, confSavePath);

        }

        // Drops the trailing comma, so "a,b," becomes "a,b"; no logs leave it empty.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        verMap.put("logName",sb.toString());

        // Written after all per-log files, so ComFields lists exactly the log names written in
        // this load.
        configWrite.WriteProperties("ComFields",verMap,confSavePath);

       return EnumLoadConfig.LOAD_CONFIG_RESULT_DOWN;

    }

    /**
     * Returns true only when name resolves to a direct child of folder after canonicalization. For
     * example, "a.log" passes, while "../a.log" and "sub/a.log" fail. A null name or an
     * IOException gives false, and a null folder is treated as the empty path.
     */
    private static boolean isWithinFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(folder == null ? "" : folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The cVersion parameter is the local version sent to the server; it hides the field of the
     * same name, which only onDownConfSuccess updates.
     */
    public synchronized EnumLoadConfig LoadConfig(final String token, String logSavePath, String confSavePath,int cVersion)   {
        int dataLength = 0;
        ByteBuffer data = null;
        LogUtils.d("local cVersion : "+cVersion);
        try {


            LogUtils.d(" === try to load config ");
            if (!transport.isOpen()) {
                transport.open();
            }

            // The two numeric and string arguments besides token and cVersion are fixed; the reply
            // is the raw configuration payload or null.
            data = client.getConf(token,cVersion, "", 0);

            // The socket is closed right after the call, so the parsing and file writing below run
            // without holding it open.
            if (transport.isOpen()) {
                transport.close();
            }

            if (data == null) {
                return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
            }

            dataLength = data.remaining();
            LogUtils.d("getConf:" + dataLength);
            EnumLoadConfig isLoadConf = checkLength(dataLength);
            if (isLoadConf != EnumLoadConfig.LOAD_CONFIG_RESULT_DOWN) {
                return isLoadConf;
            }

            return onDownConfSuccess(data,token,confSavePath);


        } catch (TTransportException e) {
            LogUtils.e(" === " + e.getMessage() + " " + e.getType() + "Connect to the server E");
            e.printStackTrace();
            // Only a timeout gets its own result; every other transport, application or general
            // exception falls through to the FAIL at the end.
            if (e.getType() == TTransportException.TIMED_OUT)
                return EnumLoadConfig.LOAD_CONFIG_RESULT_TIMEOUT;
        } catch (TApplicationException e) {
            LogUtils.e(" === " + e.getMessage() + " " + e.getType() + "info transfer E");
            e.printStackTrace();
        } catch (TException e) {
            LogUtils.e(" === " + e.getMessage() + "  transfer E");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (transport.isOpen()) {
                transport.close();
                LogUtils.d(" === fin socket off ======= ");
            }
        }

        return EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL;
    }


    /**
     * Maps app and log status to a switch status. App status 1 passes the log status through. App
     * status 2 turns log status 1 into 2 and passes others through. App status 3 gives 4 for log
     * status 4 and otherwise 3. Any other app status gives 4. For example, Switch(2,1)=2,
     * Switch(3,2)=3 and Switch(5,1)=4.
     */
    public int Switch(int appStatus, int logStatus) {
        if (appStatus==1) {
            return logStatus;
        }
        else if(appStatus==2) {
            if(logStatus==1) {
                return 2;
            }
            else {
                return logStatus;
            }
        }
        else if(appStatus==3) {
            if(logStatus==4) {
                return 4;
            }
            else {
                return 3;
            }
        }
        return 4;
    }


    /**
     * 检查map中的数据字段的合法性，返回可以上传的map的key
     */
    public List<String> checkDataMap(Map<String, ByteBuffer> dataMap) {
        // The result keeps the map's iteration order, and keys whose buffers fail checkField are
        // left out.
        List<String> resList = new ArrayList<String>();
        for (String key : dataMap.keySet()) {
            if (checkField(dataMap.get(key))) {
                resList.add(key);
            }
        }
        return resList;
    }

    /**
     * 检查数据的合法性
     */
    public boolean checkField(ByteBuffer data) {
        try {
            int dataLength = data.remaining();
            byte[] logDataByte = null;
            LogData logDataTemp = null;
            // Accepts payloads strictly between 60 bytes and 1 MiB, that is 61 to 1048575 bytes.
            // The copy below advances a direct buffer's position to its limit and leaves a heap
            // buffer's position unchanged.
            if (dataLength > 60 && dataLength < 1024 * 1024) {
                logDataByte = new byte[dataLength];
                if (data.isDirect()) {
                    data.get(logDataByte, 0, dataLength);
                } else {
                    System.arraycopy(data.array(), data.position(), logDataByte, 0,
                            dataLength);
                }
                // A null buffer, a decode failure or a null result all throw inside this try and
                // end up as false in the catch.
                logDataTemp = (LogData) KryoUtil.readObject(GzipBytes
                        .uncompress(logDataByte));
                if (logDataTemp.getAppName() == null
                        || "".equals(logDataTemp.getAppName())) {
                    LogUtils.e(" LD : Miss AppN");
                    return false;
                } else if (logDataTemp.getLogName() == null
                        || "".equals(logDataTemp.getLogName())) {
                    LogUtils.e(" LD : Miss LN");
                    return false;
                } else if (logDataTemp.getData() == null
                        || "".equals(logDataTemp.getData())) {
                    LogUtils.e(" LD : Miss Data " + logDataTemp.getData()
                            + "_");
                    return false;
                }
            } else {
                LogUtils.e(" LD : DHELength");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(" LD : other E");
            return false;
        }
        LogUtils.d(" LD : pass");
        return true;
    }


    /**
     * Sends one payload on its own connection and returns the server's reply; any exception leaves
     * the result false.
     */
    public synchronized boolean sendLog(String logName, ByteBuffer data) {
        boolean sendStatus = false;
        try {
            if (!transport.isOpen()) {
                transport.open();
            }
            LogUtils.d(" === ");
            sendStatus = client.sendLog(" ", 0, logName,
                    data);
            LogUtils.d(" === ");
            // The socket is closed before the reply is logged; the finally block repeats the check
            // for paths that threw.
            if (transport.isOpen()) {
                transport.close();
                LogUtils.d(" === off");
            }
            if (sendStatus) {
                LogUtils.d(" === batch t 1");
            } else {
                LogUtils.d(" === batch t 0");
            }
            return sendStatus;

        } catch (TTransportException e) {
            LogUtils.e(" === " + e.getMessage() + " " + e.getType() + "Connect to the server E");
            e.printStackTrace();
        } catch (TApplicationException e) {
            LogUtils.e(" === " + e.getMessage() + " " + e.getType() + "info transfer E");
            e.printStackTrace();
        } catch (TException e) {
            LogUtils.e(" === " + e.getMessage() + "  transfer E");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (transport.isOpen()) {
                transport.close();
            }
        }
        LogUtils.w(" === Single connect error");
        return sendStatus;
    }
    /**
     * Returns the live map, so callers see later loads and any changes they make reach this
     * client.
     */
    public Map<String, String> getAllConfMap() {
        return allConfMap;
    }
}
