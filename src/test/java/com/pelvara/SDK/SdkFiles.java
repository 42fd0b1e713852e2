package com.pelvara.SDK;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests look at: the files Client keeps under /data/data and the rows of default.db.
 */
class SdkFiles {

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    /**
     * The data column of table, once it holds count rows or 20 s have passed.
     */
    static List<String> waitForRows(Context context, String table, int count) throws InterruptedException {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 200; i++) {
            rows = rows(context, table);
            if (rows.size() >= count) {
                break;
            }
            Thread.sleep(100);
        }
        return rows;
    }

    static List<String> rows(Context context, String table) {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("default.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery("select data from " + table + " order by id", null);
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
            c.close();
        } catch (RuntimeException e) {
            // no such table yet
        } finally {
            db.close();
        }
        return rows;
    }
}
