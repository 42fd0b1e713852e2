/*
 * Runs KKClient's configuration download, single and batched uploads, payload check and status
 * switch against a StubLogServer on port 19900 that serves one app with one log, play. The before
 * and after hooks give each test a fresh server and temporary folder. The KKClient instance comes
 * from getInstance and is shared by every test. Uploads the server takes are appended to
 * uploads.log, which the tests read back to see exactly what arrived.
 */
package com.pelvara.ThriftClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvara.SDK.ConfigRead;
import com.pelvara.common.beans.LogData;
import com.pelvara.common.beans.UploadResult;
import com.pelvara.stub.StubLogServer;
import com.pelvara.util.GzipBytes;
import com.pelvara.util.KryoUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * KKClient against the stand-in log server, for one app with the log play.
 */
@RunWith(RobolectricTestRunner.class)
public class KKClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubLogServer server;
    private File uploads;
    /**
     * The same object across all tests, unlike the server and files, which the hooks rebuild each
     * time.
     */
    private final KKClient kkClient = KKClient.getInstance();

    @Before
    public void startServer() throws Exception {
        File conf = tmp.newFile("logserver.properties");
        // These are the keys StubLogServer reads; sVersion 3 makes a client version of 3 up to
        // date, and the play define becomes the Rule checked later.
        Files.write(conf.toPath(), Arrays.asList("port=19900", "appToken=demo-token", "appStatus=2",
                "threshMAX=300", "sVersion=3", "log.play.status=1", "log.play.threshNum=100",
                "log.play.threshTime=60000", "log.play.define=1,play,ts,uid,action"), StandardCharsets.UTF_8);
        // Not created here: the server creates it on the first upload it takes and appends to it
        // after that.
        uploads = new File(tmp.getRoot(), "uploads.log");
        server = new StubLogServer(conf.getPath(), uploads.getPath());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Kryo first, then gzip, the reverse of how StubLogServer.sendLog decodes; appName must equal
     * demo-token and logName the sent log name for the server to take it.
     */
    private static ByteBuffer payload(String appName, String logName, String data) throws Exception {
        LogData logData = new LogData();
        logData.setAppName(appName);
        logData.setLogName(logName);
        logData.setWriteDate("2026-12-16");
        logData.setData(data);
        logData.setCommonMap(Collections.singletonMap("sn", "AB12"));
        return ByteBuffer.wrap(GzipBytes.compressToByte(KryoUtil.writeObject(logData)));
    }

    @Test
    public void loadConfigRefusedUpToDateOrDownloaded() throws Exception {
        String confPath = tmp.newFolder("SDKconf").getPath() + "/";

        // With an unknown token the server answers with one byte, which counts as a failure, and
        // nothing is written to the folder.
        assertEquals(KKClient.EnumLoadConfig.LOAD_CONFIG_RESULT_FAIL,
                kkClient.LoadConfig("unknown-token", confPath, confPath, 0));
        assertEquals(0, new File(confPath).list().length);
        // Client version 3 equals sVersion 3, so the server answers with an empty buffer and still
        // nothing is written.
        assertEquals(KKClient.EnumLoadConfig.LOAD_CONFIG_RESULT_NONEED_DOWN,
                kkClient.LoadConfig("demo-token", confPath, confPath, 3));
        assertEquals(0, new File(confPath).list().length);

        // Version 0 differs, so the full configuration comes back and is written as property
        // files, which are read back below by section name.
        assertEquals(KKClient.EnumLoadConfig.LOAD_CONFIG_RESULT_DOWN,
                kkClient.LoadConfig("demo-token", confPath, confPath, 0));
        Map<String, String> play = new ConfigRead().ReadProperties("play", confPath);
        // app status 2 turns log status 1 into switch status 2
        assertEquals("2", play.get("SwitchStatus"));
        assertEquals("1,play,ts,uid,action", play.get("Rule"));
        Map<String, String> comFields = new ConfigRead().ReadProperties("ComFields", confPath);
        assertEquals("3", comFields.get("cVersion"));
        assertEquals("play", comFields.get("logName"));
    }

    @Test
    public void sendLogIsTakenOnlyForItsAppAndLog() throws Exception {
        // Only this one is taken: the second carries a foreign app name, and the third names click
        // while its payload says play, so the server appends neither.
        assertTrue(kkClient.sendLog("play", payload("demo-token", "play", "1|u1|start\n")));
        assertFalse(kkClient.sendLog("play", payload("other-token", "play", "1|u2|start\n")));
        assertFalse(kkClient.sendLog("click", payload("demo-token", "play", "1|u3|start\n")));
        // The file holds exactly one upload, with the common map printed in key order, as the
        // server's TreeMap gives it.
        String taken = new String(Files.readAllBytes(uploads.toPath()), StandardCharsets.UTF_8);
        assertEquals("upload play app=demo-token date=2026-12-16 common={sn=AB12}\n1|u1|start\n", taken);
    }

    @Test
    public void sendMapLogFailsWhileTheServerIsDown() throws Exception {
        Map<String, ByteBuffer> dataMap = Collections.singletonMap("play", payload("demo-token", "play", "1|u1|start\n"));
        // With the server up, the batch is taken: status 0, with play in the upload list.
        UploadResult taken = kkClient.sendMapLog(dataMap);
        assertEquals(0, taken.getStatus());
        assertEquals(Collections.singletonList("play"), taken.getUploadlist());

        // The same map after the port closes gives status 4 and an empty upload list; the after
        // hook then calls stop a second time.
        server.stop();
        UploadResult refused = kkClient.sendMapLog(dataMap);
        assertEquals(4, refused.getStatus());
        assertTrue(refused.getUploadlist().isEmpty());
    }

    @Test
    public void checkDataMapLeavesOutPayloadsMissingTheirData() throws Exception {
        Map<String, ByteBuffer> dataMap = new LinkedHashMap<String, ByteBuffer>();
        dataMap.put("play", payload("demo-token", "play", "1|u1|start\n"));
        dataMap.put("noData", payload("demo-token", "noData", ""));
        dataMap.put("noApp", payload("", "noApp", "1|u1|start\n"));
        dataMap.put("tooShort", ByteBuffer.wrap(new byte[60]));
        // Only play survives: noData has empty data, noApp an empty app name, and tooShort is 60
        // raw zero bytes, not a gzipped payload.
        assertEquals(Collections.singletonList("play"), kkClient.checkDataMap(dataMap));
    }

    @Test
    public void switchCombinesAppAndLogStatus() {
        // Each row is app status, log status and expected switch; for example, app 3 with log 2
        // gives 3, and app 5 with log 1 gives 4.
        int[][] appLogSwitch = {{1, 3, 3}, {2, 1, 2}, {2, 4, 4}, {3, 2, 3}, {3, 4, 4}, {5, 1, 4}};
        for (int[] c : appLogSwitch) {
            assertEquals(Arrays.toString(c), c[2], kkClient.Switch(c[0], c[1]));
        }
    }
}
