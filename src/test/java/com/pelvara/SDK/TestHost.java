package com.pelvara.SDK;

import android.app.Application;

import com.pelvara.stub.StubLogServer;
import com.pelvara.util.SqliteHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;

/**
 * What the tests do as the host app and look at: the files Client keeps under /data/data, the
 * rows of default.db, and the stand-in log server with the uploads it took.
 */
class TestHost {

    static final String TOKEN = "demo-token";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Client's folder, emptied: its files outlive a run.
     */
    static File clearAppDir() {
        File dir = new File("/data/data/" + app().getPackageName());
        delete(dir);
        return dir;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The data column of a table of default.db, empty where the table does not exist. Read
     * through the SDK's own connection, so that the test takes no lock of its own.
     */
    static List<String> rows(String table) {
        return SqliteHelper.getInstance(null, null).execQuery("data", "select data from " + table + " order by id");
    }

    /**
     * Waits up to 20 s for the condition.
     */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Starts the stand-in log server for TOKEN at app status 1 on the port that
     * src/test/resources/SDK.properties names, with the given log lines; uploads go to output.
     */
    static StubLogServer startServer(File dir, File output, String... logLines) throws Exception {
        List<String> conf = new ArrayList<String>(Arrays.asList("port=19900", "appToken=" + TOKEN,
                "appStatus=1", "threshMAX=300", "sVersion=1"));
        conf.addAll(Arrays.asList(logLines));
        File confFile = new File(dir, "logserver.properties");
        Files.write(confFile.toPath(), conf, StandardCharsets.UTF_8);
        StubLogServer server = new StubLogServer(confFile.getPath(), output.getPath());
        server.start();
        return server;
    }

    static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
