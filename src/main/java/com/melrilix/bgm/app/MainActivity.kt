/*
 * Flutter host activity that adds NativeBluetoothPlugin to the engine after the base engine
 * configuration has run.
 */
package com.melrilix.bgm.app

import com.melrilix.bgm.plugin.NativeBluetoothPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(NativeBluetoothPlugin())
    }
}
