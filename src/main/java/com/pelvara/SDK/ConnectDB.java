/*
 * Wraps a SqliteHelper, obtained per base path through getInstance, by building SQL strings and
 * forwarding them to it. Table names are concatenated into the SQL unchanged, while values in
 * batch are quoted. Rows are assumed to carry an id key plus data and time columns, as the queries
 * below select them.
 */
package com.pelvara.SDK;

import android.content.Context;

import com.pelvara.util.SqliteHelper;

import java.util.List;

public class ConnectDB {
    private SqliteHelper sqliteHelper;
    private String basePath = "";
    
    /**
     * Returns false when no helper was obtained; otherwise returns the helper's own result.
     */
    public boolean init() {
        if (sqliteHelper != null) {
            return sqliteHelper.init();
        }
        return false;
    }

    public ConnectDB(String base_Path, Context mCon) {
        sqliteHelper = SqliteHelper.getInstance(base_Path, mCon);
        basePath = base_Path;
    }
    
    /**
     * Returns 0 if the helper throws.
     */
    public long getSize() {

        long size = 0;

        try {

            size = sqliteHelper.getDatabaseSize();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    public boolean initTable(String sql) throws Exception {
        return sqliteHelper.createTB(sql);
    }
    
    public boolean insert(String sql) {
        return sqliteHelper.insert(sql);
    }

    /**
     * Builds one multi-row insert. For key {a,b} and data {{"1","x"},{"2","y'z"}} the statement is
     * "insert into T(a,b) values ('1','x'),('2','y''z')". Only the first row's width is checked
     * against key, an empty data array fails at data[0], and null cells become the text 'null'.
     */
    public void batch(String tableName, String[] key, String[][] data) throws Exception {
        if (data == null) {
            throw new Exception("data is null");
        }
        if (key.length != data[0].length) {
            throw new Exception("key size not suitable for data");
        }
        StringBuffer keys = new StringBuffer();
        keys.append("(");
        StringBuffer vals = new StringBuffer();
        for (String str : key) {
            keys.append(str);
            keys.append(",");
        }
        // Drops the trailing comma after the last key; with an empty key array it would remove the
        // "(" instead.
        keys.deleteCharAt(keys.length() - 1);
        keys.append(")");
        for (int i = 0; i < data.length; i++) {
            vals.append("(");
            for (int j = 0; j < key.length; j++) {
                // escape quotes so values cannot break out of the SQL literal
                vals.append("'" + String.valueOf(data[i][j]).replace("'", "''") + "'");
                vals.append(",");
            }
            vals.deleteCharAt(vals.length() - 1);
            vals.append(")");
            vals.append(",");
        }
        vals.deleteCharAt(vals.length() - 1);
        String sql = "insert into " + tableName + keys + " values " + vals;
        sqliteHelper.execSQL(sql);
    }

    public int tableCount(String tableName) {
        String sql = "select count(id) from " + tableName;
        return sqliteHelper.getParamCount(sql);
    }
    
    /**
     * Returns the data of the row with the highest id, which is the newest row under
     * AUTOINCREMENT.
     */
    public String getLastRow(String tableName) {
        String sql = "select data from " + tableName + " where id = (Select MAX(id) from " + tableName + ")";
        return sqliteHelper.getParamStr(sql);
    }


    /**
     * Returns the time of whichever row SQLite yields first, because the query has no ORDER BY.
     */
    public long getFirstRow(String tableName) {
        String sql = "select time from " + tableName + " limit 1 ;";
        return sqliteHelper.getParamLong(sql);
    }
    
    /**
     * Returns data for rows whose time is below deltime; the number is written as a quoted
     * literal.
     */
    public List<String> getAllRows(String tableName, long deltime) {
        String sql = "select data from " + tableName + " where time < '" + deltime + "';";
        return sqliteHelper.execQuery("data", sql);
    }

    public List<String> getRows(String tableName) {
        String sql = "select data from " + tableName + " ;";
        return sqliteHelper.execQuery("data", sql);
    }
    
    /**
     * sqlite_master lists every schema object, so the result can include names of indexes and
     * internal tables as well as user tables.
     */
    public List<String> getExNames() {
        String sql = "SELECT name FROM sqlite_master;";
        return sqliteHelper.execQuery("name", sql);
    }

    /**
     * Deletes the n rows with the lowest ids. On success it returns n, not the number actually
     * removed, so asking for 10 on a 4-row table still returns 10.
     */
    public int deleteRows(String tableName, int n) {
        String sql1 = "delete from " + tableName + " where id in (select id from " + tableName 
                                + " order by id limit "+ n + ") ;";
        if(sqliteHelper.delete(sql1)) {
            return n;
        } else {
            return 0;
        }
    }

    /**
     * Integer halving: with 7 rows the 3 oldest by id are deleted, and with 1 row nothing is.
     */
    public int halfTable(String tableName) {
        int count = tableCount(tableName);
        return deleteRows(tableName, count / 2);
    }

    public void deleteTable(String tableName, long deltime) {
        String sql = "delete from " + tableName + " where time < '" + deltime + "' ;";
        sqliteHelper.delete(sql);
    }
    
    public void deleteTableAllData(String tableName) {
        String sql = "delete from " + tableName +" ;";
        sqliteHelper.delete(sql);
    }
    
    public boolean exist(String table) {
        return sqliteHelper.exists(table);
    }

    public void Closetable() {
            sqliteHelper.close();
    }
    
}
