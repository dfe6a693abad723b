package com.alvevo.ejeasapp.locationService

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.alvevo.ejeasapp.R

/** 位置前台服务：让应用在后台时仍可使用定位 */
class LocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannelCompat.Builder("location_service", NotificationManagerCompat.IMPORTANCE_LOW).setName("位置服务").build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, channel.id).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("位置服务运行中").build()
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // 由 Flutter 端显式启动/停止；被系统杀死后不自动重启
        return START_NOT_STICKY
    }
}
