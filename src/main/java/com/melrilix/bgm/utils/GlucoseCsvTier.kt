/*
 * Maps a glucose value to one of five tier labels for a CSV field. levelLabel validates the
 * caller's four thresholds and falls back to the defaults as a whole set. bandIndex then picks the
 * band, and labelForBand returns Russian or English text for it.
 */
package com.melrilix.bgm.utils

/** Подписи тиров в поле «Уровень глюкозы» CSV. */
object GlucoseCsvTier {

    private const val DEFAULT_T1 = 3.0
    private const val DEFAULT_T2 = 3.9
    private const val DEFAULT_T3 = 10.0
    private const val DEFAULT_T4 = 13.9
    fun levelLabel(
        value: Double,
        t1: Double?,
        t2: Double?,
        t3: Double?,
        t4: Double?,
        locale: String?,
    ): String {
        val a1: Double
        val a2: Double
        val a3: Double
        val a4: Double
        // Пороги берутся из аргументов, только если они строго возрастают и лежат в (0, 30]
        if (t1 != null && t2 != null && t3 != null && t4 != null &&
            t1 < t2 && t2 < t3 && t3 < t4 && t1 > 0.0 && t4 <= 30.0
        ) {
            a1 = t1
            a2 = t2
            a3 = t3
            a4 = t4
        } else {
            a1 = DEFAULT_T1
            a2 = DEFAULT_T2
            a3 = DEFAULT_T3
            a4 = DEFAULT_T4
        }
        // A value equal to a threshold falls into the higher band. With the defaults, 5.5 and 3.9
        // both give band 2 ("In range"), while 3.8 gives band 1.
        val band = bandIndex(value, a1, a2, a3, a4)
        // Only "ru", in any letter case, selects Russian; null or any other locale gives English.
        val ru = locale?.equals("ru", ignoreCase = true) == true
        return labelForBand(band, ru)
    }

    private fun labelForBand(band: Int, ru: Boolean): String = if (ru) {
        when (band) {
            0 -> "Критически низкий уровень глюкозы"
            1 -> "Низкий уровень глюкозы"
            2 -> "Нормальный"
            3 -> "Высокий уровень сахара"
            4 -> "Критически высокий уровень глюкозы"
            else -> "—"
        }
    } else {
        when (band) {
            0 -> "Critically low"
            1 -> "Low"
            2 -> "In range"
            3 -> "High"
            4 -> "Critically high"
            else -> "—"
        }
    }

    private fun bandIndex(v: Double, t1: Double, t2: Double, t3: Double, t4: Double): Int = when {
        v < t1       -> 0
        v < t2       -> 1
        v < t3       -> 2
        v < t4       -> 3
        else         -> 4
    }
}
