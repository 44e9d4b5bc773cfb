/*
 * Describes a glucose summary for one device and supplies the text for its CSV export: two intro
 * lines, summary headers with matching values, and detail headers. Each text helper picks Russian
 * wording when the locale is "ru" in any letter case, and English for any other tag or null.
 */
package com.melrilix.bgm.plugin.model

data class DataReport(
    val mac: String,
    val startTime: String,
    val count: Int,
    val avg: Double,
    val max: Double,
    val min: Double,
    val items: List<ReportItem>,
    val t1: Double? = null,
    val t2: Double? = null,
    val t3: Double? = null,
    val t4: Double? = null,
    val locale: String? = null,
    val userProfile: List<List<String>>? = null,
) {
    companion object {
        /**
         * Null gives false, because the safe call yields null and only true passes the comparison.
         */
        private fun isRu(locale: String?): Boolean =
            locale?.equals("ru", ignoreCase = true) == true

        fun csvIntroFirstLine(locale: String? = null): String =
            if (isRu(locale)) "Отчёт по глюкозе крови (UTF-8 CSV)" else "Blood glucose report (UTF-8 CSV)"

        fun csvIntroSecondLine(locale: String? = null): String =
            if (isRu(locale)) {
                "Время в детализации — локальное (часовой пояс устройства). Удобнее открыть в Excel или Google Таблицах."
            } else {
                "Detail times are local (device timezone). Open in Excel / Sheets for best layout."
            }

        /** Заголовки сводки. */
        fun summaryHeaders(locale: String? = null): Array<String> =
            if (isRu(locale)) {
                arrayOf(
                    "Аккаунт",
                    "Время первой записи",
                    "Всего записей",
                    "Среднее (ммоль/л)",
                    "Максимум (ммоль/л)",
                    "Минимум (ммоль/л)",
                )
            } else {
                arrayOf(
                    "Account",
                    "First record time",
                    "Total records",
                    "Average (mmol/L)",
                    "Maximum (mmol/L)",
                    "Minimum (mmol/L)",
                )
            }

        /**
         * Values follow the order of summaryHeaders; the three readings use one decimal in the JVM
         * default locale, so 5.26 prints as 5.3, or as 5,3 under a Russian default.
         */
        fun summaryValues(report: DataReport): Array<String> = arrayOf(
            report.mac,
            report.startTime,
            report.count.toString(),
            String.format("%.1f", report.avg),
            String.format("%.1f", report.max),
            String.format("%.1f", report.min),
        )

        /**
         * Both languages give five columns in the same order, so the per-reading rows line up
         * whichever set is chosen.
         */
        fun detailHeaders(locale: String? = null): Array<String> =
            if (isRu(locale)) {
                arrayOf("№", "Время (локальное)", "Глюкоза (ммоль/л)", "Уровень", "MAC устройства")
            } else {
                arrayOf("Index", "Time (Local)", "Glucose (mmol/L)", "Level", "Device MAC")
            }
    }
}
