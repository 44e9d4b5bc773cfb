/*
 * Pins the plain rules behind the report, with no app host: glucose level labels under default and
 * custom thresholds, and the locale test that picks Russian text. It also covers MAC formatting,
 * rounding under a comma locale, and URL query splitting. Every test calls a helper singleton or
 * DataReport.Companion directly.
 */
package com.melrilix.bgm.utils;

import static org.junit.Assert.assertEquals;

import com.melrilix.bgm.plugin.model.DataReport;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** The rules the CSV report and the events rest on. */
public class ReportRulesTest {
    /**
     * Arguments are the value, the thresholds t1 to t4 in order, and a locale; passing all four
     * thresholds as null selects the defaults.
     */
    private static String level(double v, Double t1, Double t2, Double t3, Double t4, String locale) {
        return GlucoseCsvTier.INSTANCE.levelLabel(v, t1, t2, t3, t4, locale);
    }

    @Test
    public void glucoseBandsStartAtEachThreshold() {
        // Each band begins exactly at its threshold: 2.99 is below 3.0, while 3.0, 3.9, 10.0 and
        // 13.9 each land in the next band up.
        assertEquals("Critically low", level(2.99, null, null, null, null, null));
        assertEquals("Low", level(3.0, null, null, null, null, null));
        assertEquals("In range", level(3.9, null, null, null, null, "en"));
        assertEquals("High", level(10.0, null, null, null, null, null));
        assertEquals("Critically high", level(13.9, null, null, null, null, null));
        // The locale match ignores case: "RU" gets the Russian label, as "Ru" does for the intro
        // below.
        assertEquals("Высокий уровень сахара", level(10.0, null, null, null, null, "RU"));
        assertEquals("Low", level(4.5, 4.0, 5.0, 8.0, 12.0, null));
        // With 4/5/8/12, 12.0 sits exactly at t4 and so is already critically high.
        assertEquals("Critically high", level(12.0, 4.0, 5.0, 8.0, 12.0, null));
    }

    @Test
    public void customThresholdsFallBackUnlessCompleteAndOrdered() {
        // 4.5 is "Low" with 4/5/8/12 but "In range" with the defaults 3.0/3.9/10.0/13.9.
        assertEquals("In range", level(4.5, 4.0, 5.0, 8.0, null, null));
        // Reversed t1 and t2 break the order, so the defaults apply.
        assertEquals("In range", level(4.5, 5.0, 4.0, 8.0, 12.0, null));
        // A zero threshold also makes the set fall back to the defaults.
        assertEquals("In range", level(4.5, 0.0, 5.0, 8.0, 12.0, null));
        // 30.5 as t4 is rejected while 30.0 is kept, so the accepted upper limit lies between
        // them.
        assertEquals("In range", level(4.5, 4.0, 5.0, 8.0, 30.5, null));
        assertEquals("Low", level(4.5, 4.0, 5.0, 8.0, 30.0, null));
    }

    @Test
    public void onlyRuSelectsRussian() {
        // Only the bare language code selects Russian: "ru-RU" with a region gets English, as does
        // null.
        assertEquals("Отчёт по глюкозе крови (UTF-8 CSV)", DataReport.Companion.csvIntroFirstLine("Ru"));
        assertEquals("Blood glucose report (UTF-8 CSV)", DataReport.Companion.csvIntroFirstLine("ru-RU"));
        assertEquals("Blood glucose report (UTF-8 CSV)", DataReport.Companion.csvIntroFirstLine(null));
        assertEquals("№", DataReport.Companion.detailHeaders("ru")[0]);
        // Any other language, such as de, gets the English headers.
        assertEquals("Index", DataReport.Companion.detailHeaders("de")[0]);
    }

    @Test
    public void parseMacPutsColonsAndUpperCase() {
        // Input without colons is split into pairs; input that already has colons is only
        // upper-cased; two characters give one pair and no colon.
        assertEquals("AA:BB:CC:11:22:33", StringUtils.INSTANCE.parseMac("aabbcc112233"));
        assertEquals("AA:BB:CC:11:22:33", StringUtils.INSTANCE.parseMac("aa:bb:cc:11:22:33"));
        assertEquals("FF", StringUtils.INSTANCE.parseMac("ff"));
    }

    @Test
    public void roundFormatAsIntDropsTheFractionInAnyLocale() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru", "RU"));
            // With true the fraction is dropped, not rounded: 2.456 gives 2. With false it rounds
            // to two places, 2.46, and the ru-RU default locale writes it with a comma.
            assertEquals("2", StringUtils.INSTANCE.roundFormat(2.456f, 2, true));
            assertEquals("2,46", StringUtils.INSTANCE.roundFormat(2.456f, 2, false));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void urlParamsWithoutValueOrTrailingAmpersand() {
        // a=1, flag and b= give three keys; the trailing "&" adds none, and flag (no "=") and b
        // (no value) both map to "".
        Map<String, String> p = StringUtils.INSTANCE.splitUrlParam("https://x.org/p?a=1&flag&b=&");
        assertEquals(3, p.size());
        assertEquals("1", p.get("a"));
        assertEquals("", p.get("flag"));
        assertEquals("", p.get("b"));
    }
}
