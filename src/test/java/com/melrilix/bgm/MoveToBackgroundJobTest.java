/*
 * Checks that moveToBackground sends the task back, which the host prints as background, and that
 * the plugin log gets an #App.moveToBackground line.
 */
package com.melrilix.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bgm.host.AppHost;

import com.melrilix.bgm.utils.FileHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoveToBackgroundJobTest {

    /** The task moves to back and the SDK log has the line. */
    @Test
    public void moveToBackground() throws Exception {
        AppHost host = AppHost.start(null);
        host.runAll(Arrays.asList("call moveToBackground", "wait 200"));
        assertEquals(Arrays.asList("background"), host.output());
        // App lines are logged under the address FF:FF:FF:FF:FF:FF, stored without colons as
        // FFFFFFFFFFFF.log.
        File log = new File(FileHandler.INSTANCE.bleLogPath(), "FFFFFFFFFFFF.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("#App.moveToBackground"));
    }
}
