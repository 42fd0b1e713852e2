/*
 * Mutable bean for one log's settings, filled by Kryo and read back through its getters.
 */
package com.pelvara.common.logservice;

/**
 * One log's part of AppConf. logDefine is the Rule, for example "1,play,ts,uid,action".
 */
public class LogConf {

    private int logStatus;
    /**
     * threshNum and threshTime are kept as plain ints; the tests pass values such as 2 and 60000.
     */
    private int threshNum;
    private int threshTime;
    private String logDefine;

    public int getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(int logStatus) {
        this.logStatus = logStatus;
    }

    public int getThreshNum() {
        return threshNum;
    }

    public void setThreshNum(int threshNum) {
        this.threshNum = threshNum;
    }

    public int getThreshTime() {
        return threshTime;
    }

    public void setThreshTime(int threshTime) {
        this.threshTime = threshTime;
    }

    public String getLogDefine() {
        return logDefine;
    }

    public void setLogDefine(String logDefine) {
        this.logDefine = logDefine;
    }
}
