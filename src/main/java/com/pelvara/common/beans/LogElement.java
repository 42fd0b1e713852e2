package com.pelvara.common.beans;

import java.util.Map;

/**
 * One record handed to SDKClient.sentLog, waiting in Client's queue until CT-put stores it.
 */
public class LogElement {

    private String logName;
    private Map<String, String> data;

    public LogElement(String logName, Map<String, String> data) {
        this.logName = logName;
        this.data = data;
    }

    public String getLogName() {
        return logName;
    }

    public Map<String, String> getData() {
        return data;
    }
}
