package com.pelvara.ThriftClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SDKConfig {

    private static final String configFile = "SDK.properties";
    private static final Properties props = new Properties() ;
    /**
     * Fixed in code, separate from the properties file.
     */
    private static final String SDKversion = "SDK_TV_M10";

    static {
        // Loaded once from the classpath when the class is first used; the stream is closed after.
        try (InputStream in = SDKConfig.class.getClassLoader().getResourceAsStream(configFile)) {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a key the file does not define.
     */
    public static String get(String key) {
        return props.getProperty(key);
    }

    /**
     * 返回SDK的版本号。
     * @return sdkversion 当前SDK版本号
     */

    public static String getSDKversion() {
        return SDKversion;
    }
}
