package com.pelvara.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvara.ThriftClient.KKClient;
import com.pelvara.stub.StubLogServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Loading the app's log configuration from the stand-in log server: the files it writes, and the
 * records stored before it arrived converted to each log's Rule and uploaded. The first attempt
 * times out, as on a slow network, and the next ones find no server until it starts.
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
        // Overridable, so a subclass can rerun the whole test with other log names. Every log here
        // gets the same settings and the same form of Rule.
        return Arrays.asList("play", "click");
    }

    /**
     * KKClient's transport, whose first open times out.
     */
    private static class SlowNetwork extends TTransport {
        private final TTransport transport;
        /**
         * Starts false, so only the first open throws, and every later open reaches the wrapped
         * transport.
         */
        private boolean timedOut;

        SlowNetwork(TTransport transport) {
            this.transport = transport;
        }

        @Override
        public void open() throws TTransportException {
            if (!timedOut) {
                timedOut = true;
                throw new TTransportException(TTransportException.TIMED_OUT, "connect timed out");
            }
            transport.open();
        }

        @Override
        public boolean isOpen() {
            return transport.isOpen();
        }

        @Override
        public void close() {
            transport.close();
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            return transport.read(buf, off, len);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws TTransportException {
            transport.write(buf, off, len);
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Emptied again after the run, because other test classes use the same /data/data folder.
        TestHost.clearAppDir();
    }

    @Test
    public void configurationIsSavedAndAppliedToEarlierRecords() throws Exception {
        Application app = TestHost.app();
        // clearAppDir empties the folder and returns it, so the run starts without earlier files;
        // the configuration files land in its SDKconf subfolder.
        String conf = TestHost.clearAppDir() + "/SDKconf/";
        KKClient kkClient = KKClient.getInstance();
        // Swapped before initInsClient, so the SDK's first open already goes through SlowNetwork.
        TTransport transport = ReflectionHelpers.getField(kkClient, "transport");
        ReflectionHelpers.setField(kkClient, "transport", new SlowNetwork(transport));
        SDKClient.initInsClient(app, app.getContentResolver(), TestHost.TOKEN, true);
        // Shortens the check interval, so the retries and the upload fit within the 20 s limit of
        // TestHost.waitUntil.
        SDKClient.setCheckTime(3000);
        for (String log : logs()) {
            assertTrue(SDKClient.sentLog(log, TestHost.fields("ts", "1", "uid", "u-" + log, "action", "start")));
        }
        for (final String log : logs()) {
            // With no configuration yet, each record waits as JSON in its log's _ex table, and
            // waiting here proves the record was stored before any server exists.
            TestHost.waitUntil(log + "_ex row", () -> !TestHost.rows(log + "_ex").isEmpty());
        }

        List<String> lines = new ArrayList<String>();
        // Each log gets status 1, threshNum 2 and a Rule whose fields after the first two are ts,
        // uid and action, the same keys as the records sent above.
        for (String log : logs()) {
            lines.add("log." + log + ".status=1");
            lines.add("log." + log + ".threshNum=2");
            lines.add("log." + log + ".threshTime=60000");
            lines.add("log." + log + ".define=1," + log + ",ts,uid,action");
        }
        final File uploads = tmp.newFile("uploads.log");
        server = TestHost.startServer(tmp.getRoot(), uploads, lines.toArray(new String[0]));

        for (final String log : logs()) {
            // The earlier record with ts 1, uid u-play and action start must turn into the row
            // "1|u-play|start". Finding that row proves the Rule was applied to the stored JSON
            // record and that the row was uploaded.
            TestHost.waitUntil(log + "'s upload", () -> TestHost.read(uploads).contains("1|u-" + log + "|start\n"));
            Map<String, String> logConf = new ConfigRead().ReadProperties(log, conf);
            // AppName holds the token, threshNum is stored under the key Threshhold, and the
            // define line is stored under Rule.
            assertEquals(TestHost.TOKEN, logConf.get("AppName"));
            assertEquals("1", logConf.get("SwitchStatus"));
            assertEquals("2", logConf.get("Threshhold"));
            assertEquals("1," + log + ",ts,uid,action", logConf.get("Rule"));
            // Converting the JSON records also empties the _ex table.
            assertTrue(TestHost.rows(log + "_ex").isEmpty());
        }
        Map<String, String> comFields = new ConfigRead().ReadProperties("ComFields", conf);
        // startServer sets sVersion=1, which is the same value that appears here as cVersion.
        assertEquals("1", comFields.get("cVersion"));
        // Compared as sets because the order of names in logName is not fixed; with one log there
        // is no comma, and split gives a single name.
        assertEquals(new HashSet<String>(logs()),
                new HashSet<String>(Arrays.asList(comFields.get("logName").split(","))));
    }
}
