/*
 * Mutable bean for the app-wide settings, with getters and setters only, so Kryo can fill its
 * private fields when the bytes are read back. The per-log settings sit in the logConf map, one
 * LogConf per entry.
 */
package com.pelvara.common.logservice;

import java.util.Map;

/**
 * The app configuration that the log service sends, Kryo-serialised and gzipped.
 */
public class AppConf {

    private String appToken;
    private int appStatus;
    private int sVersion;
    /**
     * Upper bound that applies to the app as a whole, while the thresholds inside each LogConf
     * apply to one log only.
     */
    private int threshMAX;
    private Map<String, LogConf> logConf;

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public int getSVersion() {
        return sVersion;
    }

    public void setSVersion(int sVersion) {
        this.sVersion = sVersion;
    }

    public int getThreshMAX() {
        return threshMAX;
    }

    public void setThreshMAX(int threshMAX) {
        this.threshMAX = threshMAX;
    }

    public Map<String, LogConf> getLogConf() {
        return logConf;
    }

    public void setLogConf(Map<String, LogConf> logConf) {
        this.logConf = logConf;
    }
}
