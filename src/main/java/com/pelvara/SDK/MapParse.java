/*
 * Stores log records in a database reached through the shared ConnectDB. Each log name has a pair
 * of tables: one under the log name holding rule-formatted rows, and one with the "_ex" suffix
 * holding whole serialized maps while no usable rule exists. Rules, cached row counts, first-write
 * times and the last stored record live in static maps, so every caller of the singleton shares
 * them. setDBPath must run before any table, count or insert call, because they all go through the
 * static DB field. addToSqlite picks a table by rule and trims it before inserting; updateRule
 * moves "_ex" rows into the normal table once a usable rule arrives; createLogData and
 * deleteAllData read and clear rows for upload.
 */
package com.pelvara.SDK;

import android.content.Context;

import com.pelvara.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MapParse {

    /**
     * Log name to rule array. rule[0] is a number n, and the field names to write are the entries
     * from index n+1 to the end.
     */
    private static Map<String, String[]> m_rules = new ConcurrentHashMap<String, String[]>();
    /**
     * Cached row count per table name, including "_ex" names. addToSqlite and deleteAllData keep
     * it current so that not every insert has to count rows in the database.
     */
    private static Map<String, Integer> m_tableCounts = new ConcurrentHashMap<String,Integer>();
    /**
     * First-write time per log, as a millisecond string; SwitchUpModel measures elapsed time from
     * it.
     */
    private static Map<String,String> m_tableFirstTime = new ConcurrentHashMap<String,String>();
    /**
     * Last record stored per table name; addToSqlite drops a new record equal to it instead of
     * inserting it again.
     */
    private static Map<String,String> m_tableLastestData =  new ConcurrentHashMap<String,String>();

    /**
     * Stays null until setDBPath runs; while it is null, createSqliteTable returns false.
     */
    private static ConnectDB DB;
    private static String m_div = "|";
    private static String ABNORMAL_POSTFIX = "_ex";

    /**
     * Once a table passes this many rows, addToSqlite cuts it back to 3/5 of it.
     */
    private static int MAX_COUNT = 500;
    private static int DEL_COUNT = 200;

    private MapParse(){}

    private static MapParse MP=null;

    /**
     * Creates the instance under a class lock. Since all state is static, the instance only gives
     * callers a handle to it.
     */
    public static MapParse getInstance(){

        if(MP==null){
            synchronized (MapParse.class) {
                if(MP==null)
                {
                    MP=new MapParse();
                }
            }
        }

        return MP;
    }

    /**
     * These fields are static, so the new limits apply to every caller.
     */
    public void setThreshCount(int max,int del){
        MAX_COUNT = max;
        DEL_COUNT = del;
    }

    /**
     * Must run before any other database call. It returns whatever DB.init reports.
     */
    public boolean setDBPath(String path,Context ctx){

        DB = new ConnectDB(path,ctx);
        return DB.init();
    }

    /**
     * Fills the count cache from the database, one table at a time.
     */
    public synchronized void initTableCounts(List<String> uploadTables){

        for(String logName : uploadTables) {
            setM_tableCounts(logName, getNormTableCount(logName));
        }
    }

    /**
     * Stores the rule first, so later addToSqlite calls see it. With a usable rule, fallback rows
     * are moved over and the first-write time restarts. If table creation fails, the global status
     * is cleared, and SDKClient.sentLog then refuses data.
     */
    public synchronized void updateRule(String logname,String[] rule){

        m_rules.put(logname, rule);

        if (!createSqliteTable(logname)) {
            LogUtils.e("Create Table " + logname + " Fail");
            SDKClient.setStatus(false);
        }
        // A usable rule must name at least one field after index rule[0]+1. For example,
        // {"1","x","a"} has length 3 > 2 and writes field "a", while {"1","x"} falls back to
        // "_ex".
        if(null == rule || "-1".equals(rule[0]) || "-2".equals(rule[0])||rule.length <= Integer.parseInt(rule[0])+1)
        {
            String useLogname = logname + ABNORMAL_POSTFIX;
            setM_tableCounts(useLogname, getNormTableCount(useLogname));
        }else{
            convertAbnormalTable(logname, rule);
            setM_tableFirstTime(logname,Long.toString(System.currentTimeMillis()));
            setM_tableCounts(logname, getNormTableCount(logname));
        }

    }

    /**
     * Builds the normal table (true) and the "_ex" table (false). A failed statement is only
     * logged, so the result is false only when DB is null or something throws.
     */
    public boolean createSqliteTable(String logname){

        try{
            if(DB == null)
            {return false;}
            String sql = Map2Table.getCreateSql(logname, true);
            if(!DB.initTable(sql))
            {
                LogUtils.e("Create Normal Table ["+logname+"] Failed");
            }
            sql = Map2Table.getCreateSql(logname, false);
            if(!DB.initTable(sql))
            {
                LogUtils.e("Create UnNormal Table ["+logname+"] Failed");
            }
            return true;
        }catch(Exception e)
        {
            LogUtils.e(" DB：create tb E:"+e.toString());
            return false;
        }
    }

    public synchronized long getFirstRowTime(String logname){

        long firstRowTime = DB.getFirstRow(logname);
        LogUtils.d(" DB："+logname+" 1rst w time: "+firstRowTime);
        return firstRowTime;
    }


    /**
     * Returns true when the record was inserted, and also when it was skipped as a repeat of the
     * last stored record.
     */
    public synchronized boolean addToSqlite(Map<String,String> dataMap,String logname){

        if (!createSqliteTable(logname)) {
            LogUtils.e("Create Table[" + logname + "] Fail");
            return false;
        }

        String sql;
        String[] rule = m_rules.get(logname);
        String logData;
        String useLogName;
        // The same usability test as in updateRule, with an empty rule also treated as unusable.
        if(rule == null || rule.length == 0 || "-1".equals(rule[0]) || "-2".equals(rule[0]) ||rule.length <= Integer.parseInt(rule[0])+1)
        {
            useLogName = logname + ABNORMAL_POSTFIX;
            // Without a usable rule, the whole map is serialized and goes to the "_ex" table.
            logData = Map2String.map2String(dataMap);
            if (logData == null) {
                LogUtils.e(useLogName + " map2String Fail");
                return false;
            }
            if(m_tableLastestData.containsKey(useLogName) && m_tableLastestData.get(useLogName).equals(logData)){
                return true;
            }
            sql = Map2Table.getInsertSql(logname, logData, false);
        }else{
            useLogName = logname;
            // The rule's fields are joined with m_div; an empty result counts as a failure.
            logData = Map2String.map2String(dataMap,rule,m_div);
            if (logData == null || "".equals(logData)) {
                LogUtils.e(useLogName + " map2String Fail");
                return false;
            }
            if(m_tableLastestData.containsKey(useLogName) && m_tableLastestData.get(useLogName).equals(logData)){
                LogUtils.d("no need to deal the same log");
                return true;
            }else{
                sql = Map2Table.getInsertSql(logname, logData, true);
            }
        }

            // Uses the cached count, or the database count when none is cached. -1 means the count
            // failed.
            int count = getM_tableCounts(useLogName);
            if (count == -1) {
                LogUtils.e("getTableNum Error");
                return false;
            }

            count++;
            LogUtils.d(useLogName + " size: " + count);
            // The table is trimmed before the insert. The cached value is only a hint, so the real
            // count, with the new row, is re-read before deleting. Example: MAX_COUNT 500 keeps
            // 500*3/5 = 300 rows, so with 500 rows and the new one 201 are deleted.
            if (count > MAX_COUNT) {
                count = getNormTableCount(useLogName);
                if (count == -1) {
                    LogUtils.e("getTableNum Error");
                    return false;
                }
                count++;
                if (count > MAX_COUNT) {
                    int delCount = count - MAX_COUNT * 3 / 5;
                    int delObj = DB.deleteRows(useLogName, delCount);
                    LogUtils.d(useLogName + "delete size: " + delCount);
                    // Subtracts the rows actually deleted, which may differ from delCount.
                    count = count - delObj;
                    LogUtils.d(" DB："+logname+" data roll back ! ! !");
                }
            }

            if (!DB.insert(sql)) {
                LogUtils.e("Insert Failed");
                return false;
            }

            // The duplicate and count caches change only after a successful insert, so a failed
            // record is not later skipped as a repeat.
            m_tableLastestData.put(useLogName,logData);
            setM_tableCounts(useLogName, count);
            return true;

    }

    /**
     * Converts each stored JSON row into a separator-joined line of the rule's fields, writing
     * "null" for missing ones, and batch-inserts them with one shared timestamp. Rows that fail to
     * parse are logged and left out.
     */
    private void convertAbnormalTable(String logname,String[] rule){

        LogUtils.d(" start convert ");
        List<String> ls = DB.getRows(logname + ABNORMAL_POSTFIX);
        if (ls == null || ls.size() == 0) {
            return;
        }
        int getCount = ls.size();
        String timestamp = Long.toString(System.currentTimeMillis());
        String[][] dataAll = new String[getCount][2];

        JSONObject jso;

        int i = 0;
        for(String jsStr : ls){
            try {
                jso = new JSONObject(jsStr);
            } catch (Exception e) {
                LogUtils.e("Create Json From[" + jsStr + "] Failed:" + e.toString());
                continue;
            }
            StringBuffer sb = new StringBuffer();
            for (int j = Integer.parseInt(rule[0]) + 1;j<rule.length;j++) {
                if(jso.isNull(rule[j])){
                    sb.append("null");
                    sb.append(m_div);
                    continue;
                }
                // Tabs and line breaks are stripped because createLogData separates records with
                // "\n", and '|' because it separates the fields.
                sb.append(jso.opt(rule[j]).toString().replaceAll("[\\t\\n\\r|]",""));
                sb.append(m_div);
            }
            // Removes the trailing separator. For example, fields a and b holding 1 and null
            // become "1|null".
            sb.deleteCharAt(sb.length() - 1);
            dataAll[i][0] = sb.toString();
            dataAll[i][1] = timestamp;
            i++;
        }
        String rowNames[] = { Map2Table.getRowname(), Map2Table.TIME };
        try{
            DB.batch(logname, rowNames, dataAll);
            // The "_ex" table is emptied only after batch returns without throwing.
            DB.deleteTableAllData(logname + ABNORMAL_POSTFIX);
            LogUtils.d(" DB：convert AbnormalData  Success");
        }catch(Exception e)
        {
            LogUtils.e(" DB：convert AbnormalTable Error");
            e.printStackTrace();
        }
    }


    /**
     * Passes deltime to the database delete, then resets the cached count to 0 and restarts the
     * first-write time from now.
     */
    public synchronized void deleteAllData(String logname,long deltime) throws Exception{

        DB.deleteTable(logname,deltime);
        setM_tableCounts(logname, 0);
        setM_tableFirstTime(logname,Long.toString(System.currentTimeMillis()));
    }

    //获得表的记录数量
    public static synchronized int getNormTableCount(String logName){
        try{
            return DB.tableCount(logName);
        }catch(Exception e){
            LogUtils.e(" DB：get nor count E");
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Puts each row on its own line, each followed by "\n". If reading fails, the result is an
     * empty string, which getData rejects.
     */
    public synchronized String createLogData(String logName,long deltime){

        StringBuffer sb = new StringBuffer();
        List<String> ls = new ArrayList<String>();

        try{
            ls = DB.getAllRows(logName,deltime);
        }catch(Exception e)
        {
            LogUtils.e(" DB：get nor all rows count E");
            e.printStackTrace();
        }
        for(int i=0;i<ls.size();i++){
            sb.append(ls.get(i));
            sb.append("\n");
        }
        LogUtils.d(" createData "+logName+" : "+ls.size());
        return sb.toString();
    }

    /**
     * Falls back to counting the database without caching that number.
     */
    public static synchronized int getM_tableCounts(String logname) {

        Integer countObj = m_tableCounts.get(logname);
        if (countObj == null) {
            return getNormTableCount(logname);
        }else{
            return countObj;
        }
    }

    public static synchronized void setM_tableCounts(String logname, int counts) {

        m_tableCounts.put(logname, counts);
    }

    /**
     * On the first call for a log, records the current time. Elapsed time therefore starts from
     * the first query, not from a write.
     */
    public static synchronized long getM_tableFirstTime(String logname) {

        String timeObj = m_tableFirstTime.get(logname);
        long nowTime;
        if(timeObj == null){
            nowTime = System.currentTimeMillis();
            setM_tableFirstTime(logname, Long.toString(nowTime));
            return nowTime;
        }else{
            return Long.parseLong(timeObj);
        }
    }

    public static synchronized void setM_tableFirstTime(String logname,String firsttime){
        m_tableFirstTime.put(logname, firsttime);
    }

    /**
     * Keeps only names ending in "_ex" and strips that suffix; for example, "crash_ex" becomes
     * "crash".
     */
    public static synchronized List<String> getExistsExTableName(){
        List<String> lognameList = new ArrayList<String>();
        List<String> dbResult = DB.getExNames();
        for(int i=0;i<dbResult.size();i++){
            int strLen = dbResult.get(i).length();
            if("_ex".equals(dbResult.get(i).substring(strLen - 3, strLen))){
                lognameList.add(dbResult.get(i).substring(0, strLen -3));
            }
        }
        return lognameList;
    }

}
