/*
 * Plain mutable holder with getters and setters only, so Kryo can rebuild it field by field after
 * the bytes are gunzipped and read back.
 */
package com.pelvara.common.beans;

import java.util.Map;

/**
 * One upload of one log: its rows, each ended by "\n", with the common device fields. It travels
 * Kryo-serialised and gzipped.
 */
public class LogData {

    private String logName;
    private String appName;
    private String writeDate;
    /**
     * Holds all rows as one string, so a reader splits it on line breaks to get the separate rows
     * back.
     */
    private String data;
    private Map<String, String> commonMap;

    /**
     * Kryo's default instantiation calls this no-argument constructor, so removing it would stop a
     * LogData from being read back.
     */
    public LogData() {
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(String writeDate) {
        this.writeDate = writeDate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Map<String, String> getCommonMap() {
        return commonMap;
    }

    public void setCommonMap(Map<String, String> commonMap) {
        this.commonMap = commonMap;
    }
}
