/*
 * Writes a string map as a Java properties file, using the same folder + name + ".properties"
 * layout that ConfigRead reads. Failures are only logged, so a caller cannot tell that a write
 * failed.
 */
package com.pelvara.SDK;

import com.pelvara.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class ConfigWrite {

    /**
     * Replaces path + name + ".properties" with the map's entries, creating the folder first.
     */
    public void WriteProperties(String name, Map<String, String> map, String path) {
        File dir = new File(path);
        // The write goes ahead if the folder already exists or mkdirs creates it, and otherwise
        // nothing is written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LogUtils.e("Create Path:" + path + " Failed");
            return;
        }
        Properties props = new Properties();
        props.putAll(map);
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the old entries are replaced, not
            // merged.
            out = new FileOutputStream(path + name + ".properties");
            props.store(out, null);
        } catch (IOException e) {
            LogUtils.e("write " + name + " E " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.e("close " + name + " E " + e.toString());
                }
            }
        }
    }
}
