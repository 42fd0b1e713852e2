/*
 * Sets device details through Robolectric, then initialises the SDK twice: first with an empty
 * token, then with a token that no server will accept. The test then checks the ComFields file and
 * the play_ex table. No server runs, so records stay as JSON.
 */
package com.pelvara.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The first job: an app initialises the SDK and its records land in the SQLite cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKClientTest {

    @Test
    public void initialisedClientStoresRecordsAsJsonBeforeAnyConfiguration() throws Exception {
        Application app = TestHost.app();
        ContentResolver cr = app.getContentResolver();
        File appDir = TestHost.clearAppDir();
        // Build.SERIAL is a static final field, so it is set by reflection; below it shows up
        // shortened to "AB12" as sn.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "AB12_X9");
        // The spaces around the id are trimmed before it reaches ComFields, as checked below.
        Settings.Secure.putString(cr, "open_id", " u-42 ");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        Map<String, String> fields = TestHost.fields("uid", "u1", "action", "start");

        // With an empty token the client accepts no records, so sentLog returns false.
        SDKClient.initInsClient(app, cr, "", true);
        assertFalse(SDKClient.sentLog("play", fields));

        // a token the stand-in would refuse, should one run here: no configuration loads
        SDKClient.initInsClient(app, cr, "sdk-test-token", true);
        // ComFields is written even though no configuration loaded.
        Map<String, String> comFields = new ConfigRead().ReadProperties("ComFields", appDir + "/SDKconf/");
        assertEquals("AB12", comFields.get("sn"));
        assertEquals("u-42", comFields.get("open_id"));
        assertEquals("2.1", comFields.get("app_version"));

        // An empty field map is refused before anything is queued.
        assertFalse(SDKClient.sentLog("play", new HashMap<String, String>()));
        assertTrue(SDKClient.sentLog("play", fields));
        TestHost.waitUntil("the play_ex row", () -> !TestHost.rows("play_ex").isEmpty());
        JSONObject row = new JSONObject(TestHost.rows("play_ex").get(0));
        assertEquals("u1", row.getString("uid"));
        assertEquals("start", row.getString("action"));
        // One row in total: only the accepted record was stored, and the refused empty map left no
        // row.
        assertEquals(1, TestHost.rows("play_ex").size());
    }
}
