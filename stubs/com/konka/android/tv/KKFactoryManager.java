// Stand-in for the TV maker's device library, which can't be had here: it gives only what
// ComFields calls, the device's serial number, read from android.os.Build.SERIAL.
package com.konka.android.tv;

import android.content.Context;
import android.os.Build;

import java.nio.charset.Charset;

public class KKFactoryManager {

    private static KKFactoryManager instance;

    private KKFactoryManager() {
    }

    public static synchronized KKFactoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new KKFactoryManager();
        }
        return instance;
    }

    public byte[] getSerialNumber() {
        return Build.SERIAL.getBytes(Charset.forName("UTF-8"));
    }
}
