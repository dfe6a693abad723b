package com.alvevo.ejeasapp.microphoneServer

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.alvevo.ejeasapp.R

/** 麦克风前台服务：让应用在后台时仍可使用麦克风 */
class MicrophoneService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannelCompat.Builder("microphone_service", NotificationManagerCompat.IMPORTANCE_LOW).setName("麦克风服务").build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, channel.id).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("麦克风服务运行中").build()
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // 由 Flutter 端显式启动/停止；被系统杀死后不自动重启
        return START_NOT_STICKY
    }
}
