/*
 * Builds SQL for per-log tables with an auto-increment id, a data text column and a time column.
 * Passing tableType false sends both create and insert to the "<name>_ex" table instead.
 */
package com.pelvara.SDK;

import com.pelvara.util.LogUtils;

public class Map2Table {

    static final String ROWNAME = "data";
    static final String TIME = "time";
    static final String ABNORMAL_POSTFIX = "_ex";

    public static String getRowname(){
        return ROWNAME;
    }

    /**
     * getCreateSql("click", false) gives "CREATE TABLE IF NOT EXISTS click_ex(id INTEGER PRIMARY
     * KEY AUTOINCREMENT,data VARCHAR(255),time INTEGER );".
     */
    public static String getCreateSql(String tableName, boolean tableType){

        if (!tableType) { // abnormal table
            tableName += ABNORMAL_POSTFIX;
        }

        StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName);
        sb.append("(id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(ROWNAME);
        sb.append(" VARCHAR(255),");
        sb.append(TIME);
        sb.append(" INTEGER ");
        sb.append(");");

        return sb.toString();
    }

    public static String getInsertSql(String tableName, String rowValue, boolean tableType){

        // The row is stamped with the time the SQL is built, in milliseconds, not when it is
        // executed.
        long time = System.currentTimeMillis();

        if (!tableType) { // abnormal table
            tableName += ABNORMAL_POSTFIX;
        }

        // quotes in the value are doubled so it stays inside the SQL literal
        String sql = "INSERT INTO "+ tableName +"(" + ROWNAME + ", " +
                TIME + " ) VALUES ('" + String.valueOf(rowValue).replace("'", "''") + "','" + time +"');";

        LogUtils.d(" SQL: " + tableName+ " : " + time);
        LogUtils.d(" SQL: " + sql);

        return sql;
    }

}
