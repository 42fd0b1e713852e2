/*
 * Holds one log type's settings, loaded by loadConf from that log's properties file through
 * ConfigRead. AppName is required, and Rule is checked when present. Every numeric setting is
 * range-checked and falls back to a fixed default when missing, empty, unparsable or out of range.
 * Until loadConf runs, the getters return Java defaults such as 0 and null.
 */
package com.pelvara.SDK;

import com.pelvara.util.LogUtils;

import java.util.Arrays;
import java.util.Map;

public class DataConfig {

    private String appName;
    private String logName; // log type name
    /**
     * 1 to 4 after loadConf: 3 for a present but invalid value, 4 when the key is absent.
     */
    private int switchStatus;
    /**
     * Milliseconds, accepted strictly between 10000 and 3600000; the default is 1800000.
     */
    private long threshTime;
    /**
     * Accepted strictly between 0 and 450; the default is 200.
     */
    private int threshhold;
    private String confSavePath; // config file folder path
    /**
     * Accepted strictly between 0 and 800; the default is 300.
     */
    private int threshMax;
    /**
     * Stays null when the file has no Rule key.
     */
    private String[] rule; // log rule


    public DataConfig(String logNamein, String confSavePathI){
        logName = logNamein;
        confSavePath = confSavePathI;
    }

    /**
     * Returns false for an empty property map, for a missing or empty AppName, or for a Rule value
     * without a comma. All later fields are defaulted rather than failing.
     */
    public boolean loadConf(){

        ConfigRead configRead = new ConfigRead();
        Map<String, String> map = configRead.ReadProperties(logName, confSavePath);

        if (map.isEmpty()){
            LogUtils.e("data conf map is null");
            return false;
        }

        if (map.containsKey("AppName")){
            if (map.get("AppName") == null || "".equals(map.get("AppName"))){
                return false;
            }
            appName = map.get("AppName");
        }else {
            return false;
        }

        if (map.containsKey("Rule")){
            // A rule of "3" is rejected, while "2,a,b" becomes {"2","a","b"}.
            if (!map.get("Rule").contains(",")){
                LogUtils.e("data conf rule is null");
                return false;
            }
            rule = map.get("Rule").split(",");
        }

        if (map.containsKey("SwitchStatus")){

            if (null == map.get("SwitchStatus") || "".equals(map.get("SwitchStatus"))){
                switchStatus = 3;
            }else{
                try{
                    int temp = Integer.parseInt(map.get("SwitchStatus"));
                    // For example, "7" and "abc" both end up as 3.
                    if (temp > 0 && temp < 5){
                        switchStatus = temp;
                    }else{
                        switchStatus = 3;
                    }
                }catch (Exception e){
                    switchStatus = 3;
                }
            }

        }
        else{
            switchStatus = 4;
        }

        if (map.containsKey("threshMax")){

            if (null == map.get("threshMax") || "".equals(map.get("threshMax"))){
                threshMax = 300;
            }else{
                try{
                    int temp = Integer.parseInt(map.get("threshMax"));
                    // The bounds are exclusive, so 800 falls back to 300.
                    if (temp > 0 && temp < 800){
                        threshMax = temp;
                    }else{
                        threshMax = 300;
                    }
                }catch (Exception e){
                    threshMax = 300;
                }
            }

        }
        else{
            threshMax = 300;
        }

        if (map.containsKey("ThreshTime")){

            if (null == map.get("ThreshTime") || "".equals(map.get("ThreshTime"))){
                threshTime = 1800000L;
            }else{
                try{
                    long temp = Long.parseLong(map.get("ThreshTime"));
                    // 10000 itself is out of range and falls back to 1800000.
                    if (temp > 10000L && temp < 60 * 60 * 1000L){
                        threshTime = temp;
                    }else{
                        threshTime = 1800000L;
                    }
                }catch (Exception e){
                    threshTime = 1800000L;
                }
            }

        }
        else{
            threshTime = 1800000L;
        }

        if (map.containsKey("Threshhold")){
            if (null == map.get("Threshhold") || "".equals(map.get("Threshhold"))){
                threshhold = 200;
            }else{
                try{
                    int temp = Integer.parseInt(map.get("Threshhold"));
                    if (temp > 0 && temp < 450){
                        threshhold = temp;
                    }else{
                        threshhold = 200;
                    }
                }catch (Exception e){
                    threshhold = 200;
                }
            }
        }
        else{
            threshhold = 200;
        }

        return true;
    }

    public String getLogName() {
        return logName;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public void setRule(String[] rule) {
        this.rule = rule;
    }

    public String[] getRule(){
        return rule;
    }

    public long getThreshTime() {
        return threshTime;
    }

    public int getThreshhold() {
        return threshhold;
    }

    public int getThreshMAX() {
        return threshMax;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public String toString() {
        return "DataConfig{" +
                "logName='" + logName + '\'' +
                ", switchStatus='" + switchStatus + '\'' +
                ", threshTime='" + threshTime + '\'' +
                ", threshhold='" + threshhold + '\'' +
                ", confSavePath='" + confSavePath + '\'' +
                ", threshMAX='" + threshMax + '\'' +
                ", rule=" + Arrays.toString(rule) +
                '}';
    }
}
