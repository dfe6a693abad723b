package com.alvevo.ejeasapp.locationService

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** "com.alvevo.ejeasapp/location_service"：启动/停止位置前台服务 */
class LocationServiceBridge(private val context: Context, flutterEngine: FlutterEngine) {
    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.alvevo.ejeasapp/location_service").setMethodCallHandler { call, result ->
            val intent = Intent(context, LocationService::class.java)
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
