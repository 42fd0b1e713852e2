package com.pelvara.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvara.stub.StubLogServer;
import com.pelvara.util.SqliteHelper;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Uploading stored rows as each log's switch status says: play (status 1) every round, click
 * (status 2, threshNum 2) once its table holds more than 2 rows; uploaded rows leave default.db.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubLogServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        TestHost.clearAppDir();
    }

    @Test
    public void rowsAreUploadedAsTheirSwitchStatusSays() throws Exception {
        Application app = TestHost.app();
        // Emptied first, so no configuration or rows left by an earlier test class affect this
        // run.
        TestHost.clearAppDir();
        final File uploads = tmp.newFile("uploads.log");
        server = TestHost.startServer(tmp.getRoot(), uploads,
                "log.play.status=1", "log.play.threshNum=100", "log.play.threshTime=60000",
                "log.play.define=1,play,ts,uid,action",
                "log.click.status=2", "log.click.threshNum=2", "log.click.threshTime=600000",
                "log.click.define=1,click,ts,uid,button");
        SDKClient.initInsClient(app, app.getContentResolver(), TestHost.TOKEN, true);
        // Rounds come every 3000, so the 4000 sleep below spans at least one full round.
        SDKClient.setCheckTime(3000);
        final SqliteHelper db = SqliteHelper.getInstance(null, null);
        // The tables exist only once the configuration has arrived; records sent earlier would
        // wait as JSON in the _ex tables instead.
        TestHost.waitUntil("the configuration", () -> db.exists("play") && db.exists("click"));

        assertTrue(SDKClient.sentLog("play", TestHost.fields("ts", "1", "uid", "u1", "action", "start")));
        assertTrue(SDKClient.sentLog("click", TestHost.fields("ts", "2", "uid", "u1", "button", "ok")));
        assertTrue(SDKClient.sentLog("click", TestHost.fields("ts", "3", "uid", "u1", "button", "back")));
        TestHost.waitUntil("play's upload", () -> TestHost.read(uploads).contains("upload play app=demo-token"));
        // Each upload starts with a header line that names the log and the app, followed by the
        // date.
        assertTrue(TestHost.read(uploads).contains("upload play app=demo-token date="));
        // The row is matched whole, between two line breaks, so only a complete row right after a
        // line break passes.
        assertTrue(TestHost.read(uploads).contains("\n1|u1|start\n"));
        TestHost.waitUntil("play's rows to leave", () -> TestHost.rows("play").isEmpty());
        // click keeps both rows, because 2 rows do not exceed its threshNum of 2.
        TestHost.waitUntil("click's rows", () -> TestHost.rows("click").size() == 2);
        Thread.sleep(4000); // one more round
        // Still no click upload after that extra round.
        assertFalse(TestHost.read(uploads).contains("upload click"));

        // A third row takes the table past threshNum 2, so the next round uploads it.
        assertTrue(SDKClient.sentLog("click", TestHost.fields("ts", "4", "uid", "u2", "button", "ok")));
        TestHost.waitUntil("click's upload", () -> TestHost.read(uploads).contains("upload click"));
        String taken = TestHost.read(uploads);
        String click = taken.substring(taken.indexOf("upload click"));
        // Everything after the header line, in insertion order, shows that the upload took all
        // three stored rows, not only the newest one.
        assertEquals("2|u1|ok\n3|u1|back\n4|u2|ok\n", click.substring(click.indexOf('\n') + 1));
        TestHost.waitUntil("click's rows to leave", () -> TestHost.rows("click").isEmpty());
    }
}
