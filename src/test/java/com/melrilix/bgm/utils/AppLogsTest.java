/*
 * Exercises the app's log utilities after the app host starts. It covers the file logger's dated
 * files and header, and the crash handler's crash file and its hand-off to the default handler it
 * found. It also covers clean-up that zips older log files, export and removal of a database copy,
 * and unzip. Logging finishes asynchronously, so tests poll the file by running "wait 50" on the
 * host up to 200 times before asserting. File names pair the current date with a fixed version
 * suffix, built by today().
 */
package com.melrilix.bgm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bgm.host.AppHost;

import com.melrilix.bgm.app.AppHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLogsTest {
    /**
     * Filled by the handler below: index 0 receives the thread, index 1 the throwable.
     */
    private static final Object[] handedOn = new Object[2];

    /** Plays the platform's handler, there before the app starts (CrashHandler keeps the one it finds). */
    @BeforeClass
    public static void platformHandler() {
        // Installed once before any test runs. It only stores its arguments and returns, so a
        // thread that dies here leaves nothing else behind.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            handedOn[0] = t;
            handedOn[1] = e;
        });
    }

    /**
     * Names the file for the current date as yyyyMMdd in the default zone, followed by the fixed
     * "-1.0.0(1)-00.log" suffix.
     */
    private static File today(String dir) {
        return new File(dir, new DateTime().toString("yyyyMMdd") + "-1.0.0(1)-00.log");
    }

    /**
     * A missing file reads as empty text, so the polling loops can call this before the logger has
     * created the file.
     */
    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void fileLoggerWritesTimedLinesUnderDatedName() throws Exception {
        AppHost host = AppHost.start(null);
        FileLogger.INSTANCE.writeLog("first line");
        FileLogger.INSTANCE.writeLog("second line");
        File file = today(FileHandler.INSTANCE.appLogPath());
        // The loop ends once both lines are present or after 200 waits; the asserts below then
        // report anything still missing.
        for (int i = 0; i < 200 && !(read(file).contains("first line") && read(file).contains("second line")); i++) {
            host.run("wait 50");
        }
        String text = read(file);
        // The device header appears exactly once at the top of the file, not once per written
        // line.
        assertTrue(text.startsWith("========Brand: "));
        assertEquals(text.indexOf("========Brand: "), text.lastIndexOf("========Brand: "));
        for (String line : new String[] {"first line", "second line"}) {
            // Each line holds a time of day with milliseconds, three spaces, then the message;
            // (?m) lets ^ and $ match per line.
            assertTrue(Pattern.compile("(?m)^\\d\\d:\\d\\d:\\d\\d\\.\\d{3}   " + line + "$").matcher(text).find());
        }
    }

    @Test
    public void crashHandlerLogsTraceAndThreadsAndHandsOn() throws Exception {
        AppHost.start(null);
        IllegalStateException boom = new IllegalStateException("boom");
        Thread t = new Thread(() -> {
            throw boom;
        }, "crashing");
        // join returns only after the thread has ended, and the uncaught handler runs on that
        // thread before it ends. So the crash file and handedOn can be checked without polling.
        t.start();
        t.join();
        String text = read(today(FileHandler.INSTANCE.crashPath()));
        // The crash file holds the stack trace, a marker naming the crashing thread, and a list of
        // all threads.
        assertTrue(text.contains("java.lang.IllegalStateException: boom\n\tat ") && text.contains("========Thread:crashing"));
        assertTrue(text.contains("All Threads:\n") && text.contains(" - name:crashing\n"));
        // The app's handler passes on the very same thread and exception objects, not copies.
        assertSame(t, handedOn[0]);
        assertSame(boom, handedOn[1]);
    }

    @Test
    public void clearLogFilesKeepsSevenDaysAndZipsEarlierOnes() throws Exception {
        AppHost host = AppHost.start(null);
        File dir = new File(FileHandler.INSTANCE.appLogPath());
        // Empties the directory so only the nine seeded files and today's file are in play.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Seeds nine dated files containing "day d", each last modified at noon on its own day.
        for (int d = 1; d <= 9; d++) {
            File f = new File(dir, "2024030" + d + "-1.0.0(1)-00.log");
            Files.write(f.toPath(), ("day " + d).getBytes(StandardCharsets.UTF_8));
            f.setLastModified(new DateTime(2024, 3, d, 12, 0).getMillis());
        }
        // the app's start already ran this directory's once-a-minute clean-up
        Field throttle = FileLogger.class.getDeclaredField("timeMap");
        // The map is static and read through reflection; clearing it lets the next writeLog run
        // the clean-up again.
        throttle.setAccessible(true);
        ((Map<?, ?>) throttle.get(null)).clear();
        FileLogger.INSTANCE.writeLog("today");
        // The newest seeded .log disappearing is the sign that the clean-up has finished.
        for (int i = 0; i < 200 && new File(dir, "20240309-1.0.0(1)-00.log").exists(); i++) {
            host.run("wait 50");
        }
        assertTrue(read(today(dir.getPath())).contains("   today\n"));
        for (int d = 1; d <= 9; d++) {
            assertFalse(new File(dir, "2024030" + d + "-1.0.0(1)-00.log").exists());
            // None of the nine stays a plain .log. d > 3 is false for days 1 to 3, which leave no
            // zip, and true for days 4 to 9, each zipped under its own base name.
            assertEquals(d > 3, new File(dir, "2024030" + d + "-1.0.0(1)-00.zip").exists());
        }
        try (ZipFile zip = new ZipFile(new File(dir, "20240309-1.0.0(1)-00.zip"))) {
            // Each zip holds a single entry named after its log file, with the original content.
            assertEquals(1, zip.size());
            byte[] entry = zip.getInputStream(zip.getEntry("20240309-1.0.0(1)-00.log")).readAllBytes();
            assertEquals("day 9", new String(entry, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void databaseExportCopiesTheAppsFilesAndDeleteRemovesThem() throws Exception {
        AppHost.start(null);
        // Creates bgm.db with known content in the context's database directory so the copy can be
        // compared.
        File db = AppHolder.INSTANCE.getContext().getDatabasePath("bgm.db");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), "rows".getBytes(StandardCharsets.UTF_8));
        // getFilePath is private, so it is reached through reflection to resolve the export
        // directory.
        Method dir = FileHandler.class.getDeclaredMethod("getFilePath", String.class, boolean.class);
        dir.setAccessible(true);
        File export = new File((String) dir.invoke(FileHandler.INSTANCE, "/log/.database/", false));
        // The name is given without the .db suffix; the copy appears as bgm.db in the export
        // directory.
        FileHandler.INSTANCE.exportDbFile("bgm");
        assertEquals("rows", read(new File(export, "bgm.db")));
        FileHandler.INSTANCE.deleteDbFile();
        // deleteDbFile removes the export directory itself, not only the file inside it.
        assertFalse(export.exists());
    }

    @Test
    public void unzipCreatesFoldersThatHaveNoEntry() throws Exception {
        // Needs no app host; everything happens in a fresh temporary directory.
        File dir = Files.createTempDirectory("unzip").toFile();
        File zip = new File(dir, "logs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only a file entry is written, with no entries for logs/ or logs/app/, so unzip must
            // create those parent folders itself.
            out.putNextEntry(new ZipEntry("logs/app/day.log"));
            out.write("day".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        ZipTool.INSTANCE.unzip(zip.getPath(), dir.getPath() + "/out");
        assertEquals("day", read(new File(dir, "out/logs/app/day.log")));
    }
}
