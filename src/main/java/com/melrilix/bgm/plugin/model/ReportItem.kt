/*
 * Holds one reading: a utc timestamp, a numeric value, an optional mark and an optional device
 * MAC.
 */
package com.melrilix.bgm.plugin.model

data class ReportItem(val utc: Long, val value: Double, val mark: String? = null, val deviceMac: String? = null)
