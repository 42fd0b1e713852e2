package com.pelvara.SDK;

import java.util.Collections;
import java.util.List;

/**
 * The configuration-loading test with one log, whose name ComFields.properties holds without a
 * comma. A test class of its own, since the SDK's state lives in statics for the whole run.
 */
public class SingleLogConfigLoadTest extends ConfigLoadTest {

    @Override
    protected List<String> logs() {
        return Collections.singletonList("play");
    }
}
