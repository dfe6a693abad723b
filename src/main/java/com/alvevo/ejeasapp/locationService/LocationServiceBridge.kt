package com.alvevo.ejeasapp.locationService

import android.content.Context
import com.alvevo.ejeasapp.ForegroundServiceBridge
import io.flutter.embedding.engine.FlutterEngine

/** "com.alvevo.ejeasapp/location_service"：启动/停止位置前台服务 */
class LocationServiceBridge(context: Context, flutterEngine: FlutterEngine) :
    ForegroundServiceBridge(context, flutterEngine, "com.alvevo.ejeasapp/location_service", LocationService::class.java)
