/*
 * Writes each properties file itself into a temporary folder and loads it through DataConfig. The
 * tests check which numbers are kept, which fall back to defaults, and which files make loadConf
 * return false.
 */
package com.pelvara.SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The per-log settings that KKClient writes and configInit reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataConfig load(String logName, String... lines) throws Exception {
        Files.write(new File(tmp.getRoot(), logName + ".properties").toPath(), Arrays.asList(lines),
                StandardCharsets.UTF_8);
        return new DataConfig(logName, tmp.getRoot().getPath() + "/");
    }

    @Test
    public void numbersOutsideTheirRangeFallBackToDefaults() throws Exception {
        // Each number is out of range or not a number: status 9, threshMax 800, ThreshTime 10000,
        // and "abc" for Threshhold. Each getter then gives the value that replaces it.
        DataConfig out = load("out", "AppName=demo-token", "Rule=1,out,ts,uid", "SwitchStatus=9",
                "threshMax=800", "ThreshTime=10000", "Threshhold=abc");
        assertTrue(out.loadConf());
        // The Rule string is split on commas into its fields, in order.
        assertArrayEquals(new String[] {"1", "out", "ts", "uid"}, out.getRule());
        assertEquals(3, out.getSwitchStatus());
        assertEquals(300, out.getThreshMAX());
        assertEquals(1800000L, out.getThreshTime());
        assertEquals(200, out.getThreshhold());

        // threshMax 799 and ThreshTime 10001 sit one step inside the bounds that the first file
        // crossed, and they are kept, together with status 4 and Threshhold 449.
        DataConfig edge = load("edge", "AppName=demo-token", "SwitchStatus=4", "threshMax=799",
                "ThreshTime=10001", "Threshhold=449");
        assertTrue(edge.loadConf());
        // With no Rule line, getRule gives null and loadConf still succeeds.
        assertNull(edge.getRule());
        assertEquals(4, edge.getSwitchStatus());
        assertEquals(799, edge.getThreshMAX());
        assertEquals(10001L, edge.getThreshTime());
        assertEquals(449, edge.getThreshhold());

        DataConfig bare = load("bare", "AppName=demo-token");
        assertTrue(bare.loadConf());
        // A missing SwitchStatus gives 4, while the out-of-range 9 above gave 3, so a missing
        // value and a bad value get different defaults.
        assertEquals(4, bare.getSwitchStatus());
    }

    @Test
    public void settingsWithoutAppNameOrWithARuleOfOneFieldAreRefused() throws Exception {
        // Three refused cases: no file at all, an empty AppName, and a Rule of a single field each
        // make loadConf return false.
        assertFalse(new DataConfig("missing", tmp.getRoot().getPath() + "/").loadConf());
        assertFalse(load("noApp", "AppName=", "Rule=1,noApp,ts").loadConf());
        assertFalse(load("oneField", "AppName=demo-token", "Rule=ts").loadConf());
    }
}
