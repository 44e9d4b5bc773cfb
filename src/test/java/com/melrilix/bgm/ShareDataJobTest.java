/*
 * Drives the shareData call through the app host with an English report, a report whose locale is
 * ru, and then a bare call with no report. It checks both the host's output lines and the CSV
 * files those replies point to. Each call that produces a report adds two output lines: first a
 * reply holding a JSON object with a filePath, then a chooser started for a text/csv content URI.
 * The call with no report adds only a false reply, so three calls give five lines.
 */
package com.melrilix.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bgm.host.AppHost;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDataJobTest {

    /**
     * Strips the fixed "reply shareData " prefix, parses the rest as JSON and reads the file named
     * by its filePath field as UTF-8. A reply line in any other form makes substring or parsing
     * fail.
     */
    private static String csvOf(String reply) throws Exception {
        JsonObject logFile = new Gson().fromJson(reply.substring("reply shareData ".length()), JsonObject.class);
        return new String(Files.readAllBytes(new File(logFile.get("filePath").getAsString()).toPath()), StandardCharsets.UTF_8);
    }

    /** The CSV report in the app log dir, shared; English or Russian; no report gives false. */
    @Test
    public void shareDataWritesTheCsvReport() throws Exception {
        // Pins the default zone to UTC so the detail times render predictably: utc 1710491400 and
        // 1710493200, 1800 seconds apart, are expected as 08:30:00 and 09:00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // With thresholds 3/4/10/14, 5.5 is expected as "In range" and 12.0 as "High". The second
        // item has no deviceMac, so its last column is empty. The MAC also names the file, with
        // colons turned into underscores.
        String en = "{\"mac\":\"AA:BB:CC:11:22:33\",\"startTime\":\"2024-03-15 08:30\",\"count\":2,\"avg\":6.5,\"max\":7.5,"
                + "\"min\":5.5,\"items\":[{\"utc\":1710491400,\"value\":5.5,\"deviceMac\":\"AA:BB:CC:11:22:33\"},{\"utc\":1710493200,\"value\":12.0}],"
                + "\"t1\":3.0,\"t2\":4.0,\"t3\":10.0,\"t4\":14.0,\"userProfile\":[[\"Name\",\"Ivan\"]]}";
        // An empty mac makes the file name start with account_ instead. utc 0 comes out as the
        // epoch start, and with no thresholds given 2.0 falls below the default 3.0 and gets the
        // Russian critically-low label.
        String ru = "{\"mac\":\"\",\"startTime\":\"-\",\"count\":1,\"avg\":2.0,\"max\":2.0,\"min\":2.0,"
                + "\"items\":[{\"utc\":0,\"value\":2.0}],\"locale\":\"ru\",\"userProfile\":[[\"Имя\",\"Иван\"]]}";
        AppHost host = AppHost.start(null);
        // The report is itself a JSON string, so Gson.toJson quotes and escapes it before it is
        // embedded as the dataReport value.
        host.run("call shareData {\"dataReport\":" + new Gson().toJson(en) + "}");
        host.run("call shareData {\"dataReport\":" + new Gson().toJson(ru) + "}");
        host.run("call shareData");
        List<String> out = host.output();
        // Two lines come from each of the two calls that produced a report, and one from the
        // single false reply.
        assertEquals(5, out.size());
        assertTrue(out.get(1).startsWith("started android.intent.action.CHOOSER text/csv content://com.melrilix.bgm.fileprovider/files/log/app/AA_BB_CC_11_22_33_"));
        assertTrue(out.get(3).startsWith("started android.intent.action.CHOOSER text/csv content://com.melrilix.bgm.fileprovider/files/log/app/account_"));
        assertEquals("reply shareData false", out.get(4));

        // The file starts with a UTF-8 byte order mark and is split on a bare newline. Every field
        // is double-quoted, and empty lines separate the intro, profile, summary and detail
        // blocks.
        assertEquals(Arrays.asList("\uFEFF\"Blood glucose report (UTF-8 CSV)\"",
                "\"Detail times are local (device timezone). Open in Excel / Sheets for best layout.\"", "",
                "\"Name\",\"Ivan\"", "",
                "\"Account\",\"First record time\",\"Total records\",\"Average (mmol/L)\",\"Maximum (mmol/L)\",\"Minimum (mmol/L)\"",
                "\"AA:BB:CC:11:22:33\",\"2024-03-15 08:30\",\"2\",\"6.5\",\"7.5\",\"5.5\"", "",
                "\"Index\",\"Time (Local)\",\"Glucose (mmol/L)\",\"Level\",\"Device MAC\"",
                "\"1\",\"2024-03-15 08:30:00\",\"5.5\",\"In range\",\"AA:BB:CC:11:22:33\"",
                "\"2\",\"2024-03-15 09:00:00\",\"12.0\",\"High\",\"\""),
                Arrays.asList(csvOf(out.get(0)).split("\n")));
        String csv = csvOf(out.get(2));
        // Only the edges of the Russian file are checked: the intro, the profile pair followed by
        // the localized summary header, and a trailing newline after the last detail row.
        assertTrue(csv.startsWith("\uFEFF\"Отчёт по глюкозе крови (UTF-8 CSV)\"\n\"Время в детализации"));
        assertTrue(csv.contains("\n\"Имя\",\"Иван\"\n\n\"Аккаунт\",\"Время первой записи\""));
        assertTrue(csv.endsWith("\"1\",\"1970-01-01 00:00:00\",\"2.0\",\"Критически низкий уровень глюкозы\",\"\"\n"));
    }
}
