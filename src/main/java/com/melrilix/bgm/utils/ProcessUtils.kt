/*
 * Finds the current process name and treats the process named after the package as the main one.
 * On Android P and above it uses the platform call; below that it matches this pid among the
 * running app processes.
 */
package com.melrilix.bgm.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.multidex.MultiDexApplication

@SuppressLint("Range")
object ProcessUtils {

    /**
     * 判断是否时主进程
     * @return true 是，false 不是
     */
    fun isMainProcess(context: Context): Boolean {
        val processName = currentProcessName(context)
        return (context.packageName == processName)
    }

    /**
     * @return 进程名字
     */
    fun currentProcessName(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MultiDexApplication.getProcessName()
        } else {
            val currentPid = Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var processName = ""
            // Scans every entry for the current pid. If none matches, the name stays empty and
            // isMainProcess returns false.
            for (process in activityManager.runningAppProcesses) {
                if (process.pid == currentPid) {
                    processName = process.processName
                }
            }
            processName
        }
    }
}
