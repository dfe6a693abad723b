/*
 * Exposes a Flutter method channel that handles one call, "SearchMicDevice": it scans the audio
 * input devices and, on the first Bluetooth SCO input, starts SCO routing and replies with a
 * status string. Any other method name gets notImplemented. The handler is set in init, so calls
 * are answered as soon as the object is built. Each branch replies exactly once.
 */
package com.alvevo.ejeasapp.waveManager

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class WaveFlutterMethodChannel(flutterEngine: FlutterEngine, private val context: Activity) {
    private val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "waveFlutterMethodChannel")

    init {
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "SearchMicDevice" -> {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // getDevices needs API 23, so older versions get a fixed message instead of a
                    // scan.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                        var isFound = false
                        
                        // If several SCO inputs are listed, only the first one triggers
                        // activation.
                        for (device in devices) {
                            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                // SCO is started first, then the flag is set, so input routes
                                // through the headset.
                                audioManager.startBluetoothSco()
                                audioManager.isBluetoothScoOn = true
                                isFound = true
                                println("[XDebug] [] Device :${device.productName}")
                                result.success("Bluetooth SCO device found and activated")
                                // The loop stops after replying, so result.success is never called
                                // twice for one call.
                                break
                            }
                        }
                        
                        // isFound makes sure the "not found" reply is sent only when no SCO input
                        // matched.
                        if (!isFound) {
                            result.success("No Bluetooth SCO device found")
                        }
                    } else {
                        result.success("Device search not supported on this version")
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
