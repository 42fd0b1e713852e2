package com.pelvara.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvara.stub.StubLogServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Loading the app's log configuration from the stand-in log server: the files it writes, and the
 * records stored before it arrived converted to each log's Rule and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubLogServer server;

    /**
     * The configured logs; SingleLogConfigLoadTest configures one.
     */
    protected List<String> logs() {
        return Arrays.asList("play", "click");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void configurationIsSavedAndAppliedToEarlierRecords() throws Exception {
        Application app = TestHost.app();
        String conf = TestHost.clearAppDir() + "/SDKconf/";
        SDKClient.initInsClient(app, app.getContentResolver(), TestHost.TOKEN, true);
        SDKClient.setCheckTime(3000);
        for (String log : logs()) {
            assertTrue(SDKClient.sentLog(log, TestHost.fields("ts", "1", "uid", "u-" + log, "action", "start")));
        }
        for (final String log : logs()) {
            TestHost.waitUntil(log + "_ex row", () -> !TestHost.rows(log + "_ex").isEmpty());
        }

        List<String> lines = new ArrayList<String>();
        for (String log : logs()) {
            lines.add("log." + log + ".status=1");
            lines.add("log." + log + ".threshNum=2");
            lines.add("log." + log + ".threshTime=60000");
            lines.add("log." + log + ".define=1," + log + ",ts,uid,action");
        }
        final File uploads = tmp.newFile("uploads.log");
        server = TestHost.startServer(tmp.getRoot(), uploads, lines.toArray(new String[0]));

        for (final String log : logs()) {
            TestHost.waitUntil(log + "'s upload", () -> TestHost.read(uploads).contains("1|u-" + log + "|start\n"));
            Map<String, String> logConf = new ConfigRead().ReadProperties(log, conf);
            assertEquals(TestHost.TOKEN, logConf.get("AppName"));
            assertEquals("1", logConf.get("SwitchStatus"));
            assertEquals("2", logConf.get("Threshhold"));
            assertEquals("1," + log + ",ts,uid,action", logConf.get("Rule"));
            assertTrue(TestHost.rows(log + "_ex").isEmpty());
        }
        Map<String, String> comFields = new ConfigRead().ReadProperties("ComFields", conf);
        assertEquals("1", comFields.get("cVersion"));
        assertEquals(new HashSet<String>(logs()),
                new HashSet<String>(Arrays.asList(comFields.get("logName").split(","))));
    }
}
