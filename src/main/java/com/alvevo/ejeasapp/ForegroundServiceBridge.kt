package com.alvevo.ejeasapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** 一个方法通道："startService"/"stopService" 启动/停止一个前台服务 */
open class ForegroundServiceBridge(
    private val context: Context,
    flutterEngine: FlutterEngine,
    channelName: String,
    private val service: Class<out Service>
) {
    init {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
            val intent = Intent(context, service)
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

/** 前台服务：带通知运行，类型由子类给出 */
abstract class ForegroundService(private val channelId: String, private val name: String, private val type: Int) : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW).setName(name).build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, channelId).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("${name}运行中").build()
        ServiceCompat.startForeground(this, 1, notification, type)
        // 由 Flutter 端显式启动/停止；被系统杀死后不自动重启
        return START_NOT_STICKY
    }
}
