/*
 * Checks that writeLog writes a message into the SDK log and that shareFile opens a chooser for
 * that log when given its mac. A mac with no log gives false.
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
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkLogJobsTest {

    /** writeLog reaches the SDK log; shareFile shares that device's log, or says false. */
    @Test
    public void writeLogThenShareThatLog() throws Exception {
        // %s takes the mac; only name, mac and deviceUser are given, and shareFile needs nothing
        // more.
        String device = "{\"deviceInfo\":\"{\\\"name\\\":\\\"x\\\",\\\"mac\\\":\\\"%s\\\",\\\"deviceUser\\\":1}\"}";
        AppHost host = AppHost.start(null);
        // writeLog with no arguments replies an empty string instead of true.
        host.runAll(Arrays.asList("call writeLog {\"logMessage\":\"hello\"}", "call writeLog", "wait 200",
                "call shareFile " + String.format(device, "FF:FF:FF:FF:FF:FF"),
                "call shareFile " + String.format(device, "12:34:56:78:9A:BC")));
        List<String> out = host.output();
        // Sharing starts a chooser with the log's content URI from the app's file provider. The
        // second mac has no log written in this run, so its reply is false.
        assertEquals(Arrays.asList("reply writeLog true", "reply writeLog \"\"", "reply shareFile true",
                "started android.intent.action.CHOOSER text/plain content://com.melrilix.bgm.fileprovider/files/log/ble/FFFFFFFFFFFF.log",
                "reply shareFile false"), out);
        File log = new File(FileHandler.INSTANCE.bleLogPath(), "FFFFFFFFFFFF.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("#App.hello"));
    }
}
