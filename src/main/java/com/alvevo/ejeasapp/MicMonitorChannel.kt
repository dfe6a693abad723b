/*
 * Answers the Dart question "isMicUsedByOthers" on the "mic_monitor" channel. It counts the
 * recording sessions that AudioManager reports as active and treats two or more as a sign of
 * sharing. On API levels below 24, and whenever any Throwable is thrown, the answer is false, so
 * Dart always receives a Boolean and never a channel error.
 */
package com.alvevo.ejeasapp

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MicMonitorChannel(
    private val context: Context,
    flutterEngine: FlutterEngine
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "com.alvevo.ejeasapp/mic_monitor"
        private const val TAG = "MicMonitor"
    }

    init {
        Log.d(TAG, "init MicMonitorChannel")
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_NAME
        ).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isMicUsedByOthers" -> {
                try {
                    val used = isMicUsedByOthers()
                    Log.d(TAG, "onMethodCall isMicUsedByOthers -> $used")
                    result.success(used)
                } catch (e: Throwable) {
                    Log.e(TAG, "isMicUsedByOthers error: ${e.message}", e)
                    // Failures are reported as "not used" instead of result.error, so callers
                    // never need to handle an exception.
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun isMicUsedByOthers(): Boolean {
        // 只在 Android 7.0+（24）有 activeRecordingConfigurations
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.d(TAG, "API < 24, no activeRecordingConfigurations -> false")
            return false
        }

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Requires the N check above, because this property does not exist on older API levels.
        val configs: List<AudioRecordingConfiguration> = audioManager.activeRecordingConfigurations
        Log.d(TAG, "activeRecordingConfigurations.size=${configs.size}")
        // 简单做法：只要当前有 >= 2 个录音会话，就认为“不唯一”
        val usedByOthers = configs.size >= 2
        Log.d(TAG, "usedByOthers(by size>=2)=$usedByOthers")
        return usedByOthers
    }
}
