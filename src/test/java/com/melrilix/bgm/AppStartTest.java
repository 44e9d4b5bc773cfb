/*
 * Starts the app under Robolectric as its manifest does and checks what the start leaves behind:
 * plugin replies, the default crash handler, the foreground state, a registered BluetoothReceiver
 * and a start line in the app log. The log line may appear late, so the test polls for it with
 * wait steps.
 */
package com.melrilix.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;

import bgm.host.AppHost;

import com.melrilix.bgm.app.ForegroundCheck;
import com.melrilix.bgm.receiver.BluetoothReceiver;
import com.melrilix.bgm.utils.CrashHandler;
import com.melrilix.bgm.utils.FileHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * True only when the log folder holds exactly one file and that file contains #App.Start; a
     * missing folder gives false, not an exception.
     */
    private static boolean startLogged(File dir) throws Exception {
        File[] logs = dir.listFiles();
        return logs != null && logs.length == 1
                && new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("#App.Start");
    }

    /** The app starts from its manifest, the plugin answers on its channel. */
    @Test
    public void appStartsAndPluginAnswers() throws Exception {
        AppHost host = AppHost.start(null);
        // An unknown method, and getUsedDevices too, replies notImplemented instead of failing.
        host.runAll(Arrays.asList("call getPlatformVersion", "call noSuchMethod", "call getUsedDevices", "wait 200"));
        assertEquals(Arrays.asList("reply getPlatformVersion \"Android 15\"",
                "reply noSuchMethod notImplemented", "reply getUsedDevices notImplemented"), host.output());

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == CrashHandler.INSTANCE);
        assertTrue(ForegroundCheck.INSTANCE.isForeground());
        boolean receiver = false;
        // Any registered receiver that is a BluetoothReceiver counts, whatever its position.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receiver |= w.getBroadcastReceiver() instanceof BluetoothReceiver;
        }
        assertTrue(receiver);
        File dir = new File(FileHandler.INSTANCE.appLogPath());
        // Polls at most 100 times with 50 ms waits, giving the log about 5 s of host time to
        // appear.
        for (int i = 0; i < 100 && !startLogged(dir); i++) {
            host.run("wait 50");
        }
        assertTrue(startLogged(dir));
    }
}
