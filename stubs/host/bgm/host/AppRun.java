// Host driver's entry: starts the app under Robolectric and runs a script file through AppHost,
// printing each output line. Used by stubs/run-app.sh.
package bgm.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start(System.out);
        host.runAll(Files.readAllLines(Paths.get(System.getProperty("app.script")), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) {
        System.setProperty("app.script", args[0]);
        Result result = new JUnitCore().run(Request.method(AppRun.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
