/*
 * Holds app-level helpers: package and version lookups, the launcher icon as a bitmap, sharing a
 * file through a FileProvider chooser, and exporting a DataReport as CSV. saveDataFile names the
 * file from the report's mac and today's date, writes a UTF-8 BOM and then intro, profile, summary
 * and per-reading rows, and returns a File that can be passed to share. The three package lookups
 * return an empty string on failure and saveDataFile returns null, while getBitmap lets its
 * failures throw.
 */
package com.melrilix.bgm.utils

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import androidx.core.content.FileProvider
import com.melrilix.bgm.plugin.model.DataReport
import com.opencsv.CSVWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AppUtils {

    private val dateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    /** Local time format for the detail rows of the CSV export. */
    private val localDetailFormat: SimpleDateFormat by lazy {
        // Locale.US keeps the digits ASCII regardless of device language, while the time zone is
        // the device's, so detail rows show local wall-clock time.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }
    }

    @JvmField
    var fileTimeFormat = SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.ENGLISH)

    fun getPackageName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.packageName
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getBitmap(context: Context): Bitmap {
        var applicationInfo: ApplicationInfo? = null
        var packageManager: PackageManager? = null
        try {
            packageManager = context.applicationContext.packageManager
            applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // If the lookup above threw, both locals are still null and these !! raise
        // NullPointerException; the cast also requires the icon to be a BitmapDrawable, or it
        // throws ClassCastException.
        val icon = packageManager!!.getApplicationIcon(applicationInfo!!)
        return (icon as BitmapDrawable).bitmap
    }

    /**
     * 获取应用版本名
     */
    fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName becomes the text "null" here, since Kotlin's toString on a
            // nullable value yields that string.
            packageInfo.versionName.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * 获取应用版本号
     */
    fun getAppVersionCode(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionCode.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun share(activity: Activity, file: File?, requestCode: Int): Boolean {
        if(file == null || !file.exists()) {
            Log.e("BT-BLE", "failed to share file,not found")
            return false
        }
        Log.e("BT-BLE", "Share File=${file.absolutePath}; size=${file.length()}")
        // getUriForFile sits outside the try below, so a file outside the provider's configured
        // paths throws IllegalArgumentException to the caller instead of returning false.
        val uri = FileProvider.getUriForFile(activity, "com.melrilix.bgm.fileprovider", file)
        // The MIME type follows the extension, case-insensitively, so "report.CSV" is sent as
        // text/csv and any unknown extension as text/plain.
        val fileMimeTypeName = when {
            file.name.endsWith(".csv", ignoreCase = true) -> {
                "text/csv"
            }
            file.name.endsWith(".html", ignoreCase = true) -> {
                "text/html"
            }
            else -> { "text/plain"}
        }
        val intent = Intent(Intent.ACTION_SEND)
            .setType(fileMimeTypeName)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, file.name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ClipData carries the URI alongside EXTRA_STREAM so the read-permission grant reaches the
        // app picked in the chooser.
        intent.setClipData(ClipData.newUri(activity.contentResolver, file.name, uri))
        val chooser = Intent.createChooser(intent, "Share").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            // A positive request code lets the activity receive a result in onActivityResult; zero
            // or negative starts the chooser without one.
            if(requestCode > 0) {
                activity.startActivityForResult(chooser, requestCode)
            } else {
                activity.startActivity(chooser)
            }
            true
        } catch (e: Exception) {
            Log.e("BT-BLE", "share failed", e)
            false
        }
    }

    /**
     * Writes the exported measurement file next to app logs
     * App 内日志目录 [FileHandler.appLogPath].
     */
    fun saveDataFile(report: DataReport): File? {
        return try {
            // The same account on the same day gives the same name, so a second export truncates
            // and overwrites the first, since the stream below opens with append false.
            val fileName = formatFileName(report)
            val file = File(
                FileHandler.appLogPath() + File.separator + fileName
            )
            if (!file.exists()) {
                file.createNewFile()
            }
            FileOutputStream(file, false).use { fos ->
                // UTF-8 BOM so Excel opens labels correctly
                fos.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

                OutputStreamWriter(fos, StandardCharsets.UTF_8).use { osw ->
                    val csv = CSVWriter(osw)
                    csv.writeNext(arrayOf(DataReport.csvIntroFirstLine(report.locale)))
                    csv.writeNext(arrayOf(DataReport.csvIntroSecondLine(report.locale)))
                    csv.writeNext(emptyArray())
                    val userProfile = report.userProfile
                    // Each profile entry is a name/value pair. Missing elements become empty
                    // cells, and a blank row follows only when at least one entry was written.
                    if (userProfile != null && userProfile.isNotEmpty()) {
                        userProfile.forEach {
                            val name = it.getOrNull(0) ?: ""
                            val value = it.getOrNull(1) ?: ""
                            csv.writeNext(arrayOf(name, value))
                        }
                        csv.writeNext(emptyArray())
                    }
                    csv.writeNext(DataReport.summaryHeaders(report.locale))
                    csv.writeNext(DataReport.summaryValues(report))
                    csv.writeNext(emptyArray())
                    csv.writeNext(DataReport.detailHeaders(report.locale))

                    report.items.forEachIndexed { index, row ->
                        val level = GlucoseCsvTier.levelLabel(
                            value = row.value,
                            t1 = report.t1,
                            t2 = report.t2,
                            t3 = report.t3,
                            t4 = report.t4,
                            locale = report.locale
                        )
                        // Row numbers start at 1. The value uses the default locale with one
                        // decimal, so 7.25 becomes "7.3", or "7,3" where the comma is the decimal
                        // separator.
                        csv.writeNext(
                            arrayOf(
                                (index + 1).toString(),
                                formatLocalDetail(row.utc),
                                String.format("%.1f", row.value),
                                level,
                                row.deviceMac ?: ""
                            )
                        )
                    }
                    csv.flush()
                }
            }
            Log.e("Dev-BLE", "export data csv file: ${file.absolutePath}; size=${file.length()}")
            file
        } catch (e: Exception) {
            e.printStackTrace()
            // Any I/O or CSV failure yields null, which share treats as a missing file and answers
            // false.
            null
        }
    }

    private fun formatFileName(report: DataReport): String {
        val datePart = dateFormat.format(Date())
        // A blank mac falls back to "account"; for example "AA:BB:CC" becomes "AA_BB_CC_" plus the
        // date stamp plus ".csv".
        val accountPart = report.mac.trim().ifEmpty { "account" }
        val safeAccount = sanitizeAccountForFileName(accountPart)
        return "${safeAccount}_$datePart.csv"
    }

    /** Avoid path/ filesystem characters in [FileProvider]/share paths. */
    private fun sanitizeAccountForFileName(raw: String): String {
        return buildString(raw.length) {
            for (c in raw) {
                // Each of these nine path or reserved characters is replaced by an underscore, so
                // the account part cannot add a directory level to the file path.
                when (c) {
                    '/', '\\', ':', '*', '?', '"', '<', '>', '|' -> append('_')
                    else -> append(c)
                }
            }
        }.trim().ifEmpty { "account" }
    }

    private fun formatLocalDetail(utcSeconds: Long): String {
        return try {
            // The stored time is in seconds, so it is scaled to milliseconds: 1 becomes 1000 ms,
            // one second past the epoch, shown in local time.
            localDetailFormat.format(Date(utcSeconds * 1000L))
        } catch (_: Exception) {
            ""
        }
    }
}
