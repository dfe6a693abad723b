package com.alvevo.ejeasapp.microphoneServer

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** "com.alvevo.ejeasapp/microphone_server"：启动/停止麦克风前台服务 */
class MicrophoneServerBridge(private val context: Context, flutterEngine: FlutterEngine) {
    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.alvevo.ejeasapp/microphone_server").setMethodCallHandler { call, result ->
            val intent = Intent(context, MicrophoneService::class.java)
            when (call.method) {
                "startService" -> {
                    ContextCompat.startForegroundService(context, intent)
                    result.success(true)
                }
                "stopService" -> {
                    context.stopService(intent)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
