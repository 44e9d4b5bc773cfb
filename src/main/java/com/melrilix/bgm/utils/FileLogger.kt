/*
 * Most entry points turn text into timestamped lines appended to log files inside directories that
 * FileHandler supplies, and they keep those directories pruned and compressed. Ordinary writes are
 * put on a shared queue and drained on an IO coroutine, and queueBusy allows only one drain at a
 * time. Crash writes skip the queue and go to disk on the calling thread. Each write picks its
 * target file through getFilePath, adds a device header when that file is new, and then calls
 * clearLogFiles. clearLogFiles deletes old day groups and passes eligible .log files to zipFiles,
 * and timeMap limits how often it runs per directory.
 */
package com.melrilix.bgm.utils

import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.pridevan.plugin.ble.AHDevicePlugin
import com.melrilix.bgm.app.AppHolder
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import okio.BufferedSink
import okio.appendingSink
import okio.buffer
import org.joda.time.DateTime

object FileLogger {
    /**
     * Number of distinct day prefixes kept per directory by clearLogFiles; older day groups are
     * deleted.
     */
    private const val CACHE_FILE_NUM = 7
    /**
     * Maps a directory path to its last cleanup time in milliseconds, so cleanup runs at most once
     * per minute per directory.
     */
    private val timeMap = ConcurrentHashMap<String, Long>()

    /**
     * Entries waiting to be written; adds and the snapshot-and-clear in handleLog both take the
     * logQueue lock.
     */
    private val logQueue = mutableListOf<LogContent>()
    /**
     * Set while a handleLog call is draining the queue, so concurrent coroutines do not open the
     * same files together.
     */
    private val queueBusy = AtomicBoolean(false)

    /**
     * Writes nothing to disk: the text goes to logcat at error level and to the device plugin's
     * log.
     */
    fun writeAppLog(content: String) {
        Log.e("BT-BLE", "App.log >> $content")
        AHDevicePlugin.getInstance().appendlog(content)
    }

    fun writeLog(content: String) {
        val path = FileHandler.appLogPath()
        write(path, content)
    }

    /**
     * Builds a prefix like yyyyMMdd-<versionName>(<versionCode>)-; getFileMap relies on the first
     * eight characters being the day.
     */
    private fun getFileName(): String {
        return "${DateTime().toString("yyyyMMdd")}-${AppUtils.getAppVersion(
            AppHolder.context)}(${AppUtils.getAppVersionCode(AppHolder.context)})-"
    }

    fun writeNetLog(content: String) {
        write(FileHandler.appLogPath(), content)
    }

    fun writeNetError(e: Exception) {
        val info = StringWriter()
        e.printStackTrace(PrintWriter(info))

        write(FileHandler.appLogPath(), "net error\n$info")
    }

    fun write3rd(content: String) {
        write(FileHandler.appLogPath(), content)
    }

    /**
     * Runs synchronously. It writes the timestamped message and then a second, untimestamped entry
     * with the current thread details.
     */
    fun writeCrash(content: String) {
        if (TextUtils.isEmpty(content)) return
        writeNow(
            LogContent(
                FileHandler.crashPath(),
                DateTime().toString("HH:mm:ss.SSS") + "   $content\n")
        )
        writeNow(LogContent(FileHandler.crashPath(), ThreadUtils.logThread()))
    }

    fun writeCrash(e: Exception) {
        val info = StringWriter()
        e.printStackTrace(PrintWriter(info))
        writeNow(
            LogContent(
                FileHandler.crashPath(),
                DateTime().toString("HH:mm:ss.SSS") + "   catch crash\n$info")
        )
        writeNow(LogContent(FileHandler.crashPath(), ThreadUtils.logThread()))
    }

    /**
     * Looks for the lowest two-digit index with no .zip file and returns the .log name for it. If
     * -00.zip and -01.zip exist, it returns -02.log, so writes move to a new file once one is
     * zipped. path is joined directly, so it must end with a separator.
     */
    fun getFilePath(path: String): String {
        var index = 0
        var name = path + getFileName() + String.format("%02d", index) + ".zip"
        while (File(name).exists()) {
            index++
            name = path + getFileName() + String.format("%02d", index) + ".zip"
        }

        return path + getFileName() + String.format("%02d", index) + ".log"
    }

    private fun write(path: String, content: String) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(path)) {
            return
        }

        // The timestamp is taken at call time, not when the queued entry is written.
        val data = DateTime().toString("HH:mm:ss.SSS") + "   $content\n"
        val logData = LogContent(path, data)
        runLog {
            synchronized(logQueue) {
                logQueue.add(logData)
            }

            handleLog()
        }
    }

    private fun handleLog() {
        // If another drain holds the flag, this call returns and leaves its entry queued; that
        // drain's final queue check picks it up.
        if (logQueue.isEmpty() || !queueBusy.compareAndSet(
                false, true)) {
            return
        }

        // The queue is copied and cleared under the lock, so writers can keep enqueuing while file
        // I/O runs without it.
        val taskList = mutableListOf<LogContent>()
        synchronized(logQueue) {
            taskList.addAll(logQueue)
            logQueue.clear()
        }

        // Separately launched coroutines can enqueue out of order, so entries are put back in
        // creation order.
        if (taskList.size > 1) {
            taskList.sortBy { it.createTime }
        }

        var logSink: BufferedSink? = null
        var lastPath: String? = null

        try {
            for (logData in taskList) {
                val path = logData.path
                val sb = StringBuilder()
                val file = File(getFilePath(path))

                if (!file.exists()) {
                    sb.append("========Brand: ").append(Build.BRAND).append(", Model: ").append(Build.MODEL)
                        .append(", OS: ").append(Build.VERSION.RELEASE)
                        .append("\n\n\n")
                }

                // One sink stays open across consecutive entries for the same directory. When the
                // directory changes, the old sink is flushed and closed and the previous directory
                // is cleaned.
                if (logSink == null) {
                    logSink = file.appendingSink().buffer()
                    lastPath = path
                } else if (lastPath != path) {
                    logSink.flush()
                    logSink.close()
                    clearLogFiles(lastPath!!)

                    logSink = file.appendingSink().buffer()
                    lastPath = path
                }

                logSink.writeUtf8("${sb}${logData.content}")
            }

        } catch (e: Exception) {
            e.printStackTrace()

        } finally {
            try {
                logSink?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The last directory is cleaned even when writing threw.
            lastPath?.let {
                clearLogFiles(it)
            }
        }

        // The flag is cleared before the queue is checked again, so entries added during this
        // drain start a fresh drain instead of being stranded.
        queueBusy.set(false)

        if (logQueue.isNotEmpty()) {
            logNext()
        }
    }

    private fun logNext() {
        runLog { handleLog() }
    }

    private fun writeNow(logData: LogContent) {
        var logSink: BufferedSink? = null

        try {
            val path = logData.path
            val sb = StringBuilder()
            val file = File(getFilePath(path))

            if (!file.exists()) {
                sb.append("========Brand: ").append(Build.BRAND).append(", Model: ").append(Build.MODEL)
                    .append(", OS: ").append(Build.VERSION.RELEASE)
                    .append("\n\n\n")
            }

            // Unlike handleLog, cleanup runs before the write, on the caller's thread.
            clearLogFiles(path)
            logSink = file.appendingSink().buffer()
            logSink.writeUtf8("$sb${logData.content}")

        } catch (e : Exception) {
            e.printStackTrace()

        } finally {
            if (logSink != null) {
                logSink.flush()
                logSink.close()
            }
        }
    }

    /**
     * Groups files by day prefix. The input is sorted by modification time, so groups follow the
     * order of each day's first file, oldest first.
     */
    private fun getFileMap(filePath: String): List<List<File>> {
        val allFiles = getFiles(filePath)
        val logFiles = HashMap<String, MutableList<File>>()
        val fileList = mutableListOf<MutableList<File>>()

        allFiles.forEach {
            val name = it.name
            val day = name.substring(0, 8)
            var files = logFiles[day]
            if (null == files) {
                files = mutableListOf()
                logFiles[day] = files
                fileList.add(files)
            }

            files.add(it)
        }

        return fileList
    }

    /**
     * Returns regular files only, oldest modification first, or an empty list when the directory
     * cannot be listed.
     */
    private fun getFiles(filePath: String): List<File> {
        val files = File(filePath).listFiles()
        val fileList = mutableListOf<File>()

        files?.forEach {
            if (it.isFile) {
                fileList.add(it)
            }
        }

        fileList.sortBy { it.lastModified() }
        return fileList
    }

    // Runs at most once a minute per directory: keeps the newest CACHE_FILE_NUM days, then zips logs.
    private fun clearLogFiles(filePath: String) {
        val lastTime = timeMap[filePath] ?: 0L
        if (System.currentTimeMillis() - lastTime < 60000) {
            return
        }

        val allFiles = getFileMap(filePath)
        // With 9 day groups, endIndex is 2, so groups 0 and 1 (the oldest) are deleted.
        if (allFiles.size > CACHE_FILE_NUM) {
            val endIndex = allFiles.size - CACHE_FILE_NUM
            for (index in 0 until endIndex) {
                allFiles[index].forEach {
                    it.delete()
                }
            }
        }

        // The time is recorded before zipping starts; zipping is launched separately and finishes
        // later.
        timeMap[filePath] = System.currentTimeMillis()
        zipFiles(getFiles(filePath))
    }

    private fun zipFiles(files: List<File>) {
        runLog {
            files.asFlow()
                .filter { it.name.endsWith(".log") }
                // Zip logs of earlier days, and today's logs sized between the two limits
                .filter {
                    (it.length() > 20480000 && it.length() < 51200000)
                            || !it.name.startsWith(DateTime().toString("yyyyMMdd"))
                }
                .collect {
                    try {
                        val path = it.absolutePath
                        // Drops the four-character ".log" extension so the archive shares the base
                        // name that getFilePath checks.
                        var name = path.substring(0, path.length - 4)
                        name += ".zip"
                        ZipTool.zipFolders(arrayOf(it.absolutePath), name)
                        // The source log is deleted only when zipping returned without an
                        // exception.
                        it.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
        }
    }

    /**
     * All queued writing and zipping runs on the application scope with the IO dispatcher, never
     * on the caller's thread.
     */
    private fun runLog(block: suspend CoroutineScope.() -> Unit) {
        AppHolder.appScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * createTime defaults to construction time and sets the write order within a drain.
     */
    private data class LogContent (
        val path: String,
        val content: String,
        val createTime: Long = System.currentTimeMillis()
    )
}
