/*
 * Tracks whether the app is visible using activity lifecycle callbacks registered by init. The
 * foreground flag is set on resume and cleared only if no activity resumes within 500 ms of a
 * pause, so switching between activities does not read as going to the background. A separate
 * started count logs transitions into and out of the foreground, and currentActivity keeps the
 * last started activity until it is destroyed.
 */
package com.melrilix.bgm.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.melrilix.bgm.utils.FileLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

object ForegroundCheck : Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    private var foreground = false
    private var paused = true
    private var count = 0
    private const val CHECK_DELAY = 500L
    private var check: Runnable? = null

    fun init(app: Application) = app.registerActivityLifecycleCallbacks(this)

    fun isForeground() = foreground

    override fun onActivityPaused(activity: Activity) {
        paused = true
        // Cancels the previous pending check so only the latest pause can clear the flag.
        if (check != null) handler.removeCallbacks(check!!)

        check = Runnable {
            if (foreground && paused) {
                foreground = false
            }
        }

        // Example: A pauses at 0 ms and B resumes at 100 ms, so the check is removed and
        // foreground stays true; if nothing resumes by 500 ms, foreground becomes false.
        handler.postDelayed(check!!, CHECK_DELAY)
    }

    override fun onActivityResumed(activity: Activity) {
        paused = false
        foreground = true
        if (check != null) handler.removeCallbacks(check!!)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        if (count == 0) { // foreground
            FileLogger.writeAppLog(">> onActivityStarted.Foreground")
        }
        count++
    }

    override fun onActivityStopped(activity: Activity) {
        count--
        if (count == 0) { // background
            FileLogger.writeAppLog(">> onActivityStopped.Background")
        }
    }

    var currentActivity: Activity? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Identity check so a late destroy of an older activity does not clear a newer current
        // one.
        if (currentActivity === activity) currentActivity = null
    }

    private fun runBackground(block: suspend CoroutineScope.() -> Unit) {
        AppHolder.appScope.launch(Dispatchers.IO, block = block)
    }

}
