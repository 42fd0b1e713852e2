package com.pelvara.example;

import android.app.Application;

import com.pelvara.SDK.SDKClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host app, run under Robolectric: mvn -q test -Dtest=UploadExample. It sends a few
 * records of the logs that stubs/logserver.properties configures, to the stand-in log server that
 * src/test/resources/SDK.properties names, then waits for the uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void sendLogs() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        SDKClient.initInsClient(app, app.getContentResolver(), "demo-token", true);
        SDKClient.setCheckTime(3000);
        for (int i = 1; i <= 3; i++) {
            Map<String, String> play = new HashMap<String, String>();
            play.put("ts", String.valueOf(System.currentTimeMillis()));
            play.put("uid", "user" + i);
            play.put("action", "start");
            SDKClient.sentLog("play", play);

            Map<String, String> click = new HashMap<String, String>();
            click.put("ts", String.valueOf(System.currentTimeMillis()));
            click.put("uid", "user" + i);
            click.put("button", "ok");
            SDKClient.sentLog("click", click);
        }
        Thread.sleep(15000);
    }
}
