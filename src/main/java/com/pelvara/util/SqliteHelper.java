/*
 * Single shared SQLiteOpenHelper over "default.db" that callers must init() before issuing SQL,
 * since sdb is assigned only there. init() prepares the PATH directory, opens the database, points
 * SQLite temporary storage at PATH and vacuums it. Every statement and query passes through
 * execSQL or rawQuery, which serialize on one lock and turn exceptions into false or null. The
 * getParam helpers read column 0 of the first row and return a fixed fallback when nothing comes
 * back.
 */
package com.pelvara.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SqliteHelper extends SQLiteOpenHelper {

	private String PATH;
	private Context context;
	/**
	 * Null before init(), so execSQL then returns false and rawQuery returns null, as the
	 * NullPointerException is caught.
	 */
	private SQLiteDatabase sdb;
	private Object lock = new Object();

	public boolean init() {
		if (!createSqliteCachePath(PATH)) {
			LogUtils.e("Create Path:" + PATH + " Failed");
			return false;
		}

		sdb = getReadableDatabase();
		if (sdb != null && sdb.isOpen()) {
			if (!assignCachePath()) {
				LogUtils.e("assignCachePath Failed");
				return false;
			}
			// A failed vacuum is only logged, and init() still returns true.
			if (!manualVacuum())
				LogUtils.e("db vacuum failed");
			return true;
		}
		LogUtils.e("Create SqliteBase Failed");

		return false;
	}

	/**
	 * onCreate and onUpgrade are empty, so callers build tables themselves through createTB.
	 */
	private SqliteHelper(String path, Context context) {
		super(context, "default.db", null, 3);
		PATH = path;
		this.context = context;
	}

	// singleton mode
	private static SqliteHelper SH = null;
	private static Object object = new Object();

	/**
	 * Only the first call's path and context are kept, and later arguments are ignored.
	 */
	public static SqliteHelper getInstance(String path, Context context) {
		synchronized (object) {
			if (SH == null) {
				SH = new SqliteHelper(path, context);
			}
		}
		return SH;
	}

	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	private boolean assignCachePath() {
		if (sdb == null) {
			LogUtils.e("SqliteBase Is Not Init");
			return false;
		}
		try {
			// PATH is placed inside a quoted SQL literal.
			sdb.execSQL("PRAGMA temp_store_directory = '" + PATH + "'");
			return true;
		} catch (Exception e) {
			LogUtils.e("execSql assignCachePath[" + PATH + "] Failed:"
					+ e.toString());
			return false;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * If a regular file sits at PATH, it is deleted and replaced by a directory, and the result of
	 * mkdirs is returned.
	 */
	public boolean createSqliteCachePath(String PATH) {
		File f = new File(PATH);
		try {
			if (!f.exists()) {
				LogUtils.i(f + "Not Exist");
				return f.mkdirs();
			} else if (f.isFile()) {
				LogUtils.i(f + "is File, Need To Delete");
				boolean ret = f.delete();
				if (!ret) {
					LogUtils.e("Delete File " + f + " Failed");
					return false;
				}
				return f.mkdirs();
			} else
				return true;
		} catch (Exception e) {
			LogUtils.e("CreateSqliteCachePath Failed:" + e.toString());
			return false;
		}
	}

	public boolean createTB(String s) {
		return execSQL(s);
	}

	public boolean insert(String s) {
		return execSQL(s);
	}

	public boolean delete(String s) {
		return execSQL(s);
	}

	public boolean manualVacuum() {
		return execSQL("vacuum");
	}

	/**
	 * Any exception gives false with nothing logged, unlike rawQuery.
	 */
	public boolean execSQL(String sql) {
		boolean ret = true;
		synchronized (lock) {
			try {
				sdb.execSQL(sql);
			} catch (Exception e) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * The returned cursor is open and the caller must close it, and the lock covers only its
	 * creation.
	 */
	public Cursor rawQuery(String sql, String[] args) {
		Cursor c = null;
		synchronized (lock) {
			try {
				c = sdb.rawQuery(sql, args);
			} catch (Exception e) {
				LogUtils.e("db error:" + e.toString());
				c = null;
			}
		}
		return c;
	}

	/**
	 * No cursor or no rows gives the current time in milliseconds, while an exception while
	 * reading gives 0.
	 */
	public long getParamLong(String sql) {
		Cursor c = null;
		long reValue = 0L;
		try {
			c = rawQuery(sql, null);
			if (c == null) {
				reValue = System.currentTimeMillis();
			} else if (c.getCount() == 0) {
				reValue = System.currentTimeMillis();
			} else {
				c.moveToFirst();
				reValue = c.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return reValue;
	}

	public int getParamCount(String sql) {
		Cursor c = null;
		int reValue = 0;
		try {
			c = rawQuery(sql, null);
			if (c != null && !(c.getCount() == 0)) {
				c.moveToFirst();
				reValue = c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return reValue;
	}

	/**
	 * A null column 0 throws on toString before assignment, so "-1" is returned.
	 */
	public String getParamStr(String sql) {
		Cursor c = null;
		String reValue = "-1";
		try {
			c = rawQuery(sql, null);
			if (c == null) {
				return reValue;
			} else if (c.getCount() == 0) {
				return reValue;
			} else {
				c.moveToFirst();
				reValue = c.getString(0).toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return reValue;
	}

	/**
	 * Exceptions are caught and the list built so far is returned, e.g. empty when key names no
	 * column.
	 */
	public List<String> execQuery(String key, String sql) {
		List<String> ls = new ArrayList<String>();
		Cursor c = null;
		try {
			c = rawQuery(sql, null);
			if (c == null) {
				return ls;
			} else if (c.getCount() == 0) {
				return ls;
			} else {
				while (c.moveToNext()) {
					ls.add(c.getString(c.getColumnIndex(key)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ls;
	}

	public boolean exists(String table) {
		boolean reValue = false;
		// escape single quotes so the name stays inside the string literal
		String safeTable = table == null ? null : table.replace("'", "''");
		// Matches any schema object with this name, not only tables, and a null name is compared
		// as the text 'null'.
		String sql = "select * from sqlite_master where name='" + safeTable + "'";
		Cursor c = null;
		try {
			c = rawQuery(sql, null);
			if (c == null) {
				reValue = false;
			} else if (c.getCount() == 0) {
				reValue = false;
			} else
				reValue = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return reValue;
	}

	private boolean getAutoVacuum(SQLiteDatabase db) {
		boolean reValue = false;
		Cursor c = null;
		try {
			c = rawQuery("pragma auto_vacuum = FULL", null);
			if (c == null) {
				reValue = false;
			} else if (c.getCount() == 0) {
				reValue = false;
			} else
				reValue = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return reValue;
	}

	/**
	 * Measures the file at context.getDatabasePath("default.db"), in bytes, and File.length gives
	 * 0 when it is absent.
	 */
	public long getDatabaseSize() {
		return context.getDatabasePath("default.db").length();
	}

}
