/*
 * Reads a Java properties file into a string map, using a file name built from a folder, a base
 * name and ".properties". A missing file or a read error is logged and gives an empty result
 * instead of an exception.
 */
package com.pelvara.SDK;

import com.pelvara.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigRead {

    /**
     * Entries of path + name + ".properties". A missing or unreadable file gives an empty map,
     * never null.
     */
    public Map<String, String> ReadProperties(String name, String path) {
        Map<String, String> map = new HashMap<String, String>();
        // The folder and name are joined with no separator. For example, "/x/SDKconf/" and "play"
        // give "/x/SDKconf/play.properties", so the folder must end in a slash.
        File f = new File(path + name + ".properties");
        if (!f.exists()) {
            LogUtils.d(f + " not exist");
            return map;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            props.load(in);
        } catch (IOException e) {
            LogUtils.e("read " + f + " E " + e.toString());
            // An error partway through load drops every entry already read, and the finally block
            // still closes the stream.
            return map;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.e("close " + f + " E " + e.toString());
                }
            }
        }
        for (String key : props.stringPropertyNames()) {
            map.put(key, props.getProperty(key));
        }
        return map;
    }
}
