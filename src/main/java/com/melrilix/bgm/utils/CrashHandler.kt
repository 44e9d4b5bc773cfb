/*
 * Replaces the process-wide uncaught exception handler with one that writes a crash report to the
 * file log and then passes the exception on. Calling the empty init forces the object to
 * initialize, which captures the existing default handler before installing this one.
 */
package com.melrilix.bgm.utils

import android.os.Build
import com.melrilix.bgm.app.AppHolder
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.Thread.UncaughtExceptionHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashHandler : UncaughtExceptionHandler {

    private var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH)
    /**
     * Property initializers run before the init block, so this holds the earlier handler rather
     * than this object.
     */
    private val previousHandler: UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    // Installed after the previous default handler has been captured above
    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        throwable.printStackTrace()
        val buffer = StringBuilder()
        buffer.append("\n\n\nDate: ${currentTime()}\n")
        buffer.append("========MODEL:${Build.MODEL}\n")
            .append("========Process:${ProcessUtils.currentProcessName(AppHolder.context)}")
            .append("========Thread:${Thread.currentThread().name}")
        buffer.append("Stacktrace:\n\n")
        // getStackTrace
        val exceptionWriter = StringWriter()
        val printWriter = PrintWriter(exceptionWriter)
        throwable.printStackTrace(printWriter)
        buffer.append(exceptionWriter.toString())
            .append("===========\n\n\n")
        printWriter.close()
        // save to file
        FileLogger.writeCrash(buffer.toString())
        // Delegating afterwards lets the earlier handler's usual crash behaviour still happen; if
        // none was set, the method simply returns.
        previousHandler?.uncaughtException(thread, throwable)
    }

    private fun currentTime(): String = dateFormat.format(Date())

    fun init() {

    }
}
