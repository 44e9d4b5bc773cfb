/*
 * Process-wide holder for the application, its context and the app coroutine scope, filled once by
 * init. Reading any getter before init throws UninitializedPropertyAccessException, because the
 * backing fields are lateinit.
 */
package com.melrilix.bgm.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

import kotlinx.coroutines.CoroutineScope

/**
 * Holding only the application context, which lives as long as the process, is why the
 * static-field warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object AppHolder {
    private lateinit var _appScope: CoroutineScope
    private lateinit var _application: Application
    private lateinit var _context: Context

    val appScope get() = _appScope
    val context get() = _context
    val application: Application get() = _application

    fun init(application: Application, scope: CoroutineScope) {
        this._application = application
        this._context = application.applicationContext
        this._appScope = scope
    }
}
