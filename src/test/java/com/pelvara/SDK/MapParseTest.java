package com.pelvara.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.pelvara.util.SqliteHelper;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How records become rows: the Rule's fields in order, JSON in the _ex table until a Rule is known,
 * repeats skipped and the table trimmed past its limit, its cached count kept equal to its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MapParseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsBecomeRuleRowsAndTheTableStaysBounded() throws Exception {
        MapParse mapParse = MapParse.getInstance();
        assertTrue(mapParse.setDBPath(tmp.getRoot().getPath() + "/main/", TestHost.app()));

        // before its Rule is known a record is kept as JSON; the Rule converts it, a missing field as "null"
        assertTrue(mapParse.addToSqlite(TestHost.fields("ts", "1", "button", "ok"), "click"));
        mapParse.updateRule("click", "1,click,ts,uid,button".split(","));
        assertEquals(Arrays.asList("1|null|ok"), TestHost.rows("click"));
        assertTrue(TestHost.rows("click_ex").isEmpty());

        // fields in Rule order, a missing one left empty, tabs, line breaks and '|' taken out
        mapParse.updateRule("play", "1,play,ts,uid,action".split(","));
        assertTrue(mapParse.addToSqlite(TestHost.fields("action", "st|a\nrt", "ts", "1", "extra", "x"), "play"));
        // the same record again is skipped
        assertTrue(mapParse.addToSqlite(TestHost.fields("action", "st|a\nrt", "ts", "1"), "play"));
        assertEquals(Arrays.asList("1||start"), TestHost.rows("play"));

        // past 5 rows the table is cut to 3 before the next insert
        mapParse.setThreshCount(5, 1);
        for (int i = 2; i <= 7; i++) {
            assertTrue(mapParse.addToSqlite(TestHost.fields("ts", String.valueOf(i), "uid", "u"), "play"));
        }
        assertEquals(Arrays.asList("4|u|", "5|u|", "6|u|", "7|u|"), TestHost.rows("play"));
        assertEquals(4, MapParse.getM_tableCounts("play"));

        // a query's arguments are bound to its placeholders
        Cursor c = SqliteHelper.getInstance(null, null).rawQuery("select data from play where data = ?", new String[] {"7|u|"});
        assertEquals(1, c.getCount());
        c.close();
    }
}
