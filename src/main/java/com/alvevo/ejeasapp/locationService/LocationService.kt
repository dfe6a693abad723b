package com.alvevo.ejeasapp.locationService

import android.content.pm.ServiceInfo
import com.alvevo.ejeasapp.ForegroundService

/** 位置前台服务：让应用在后台时仍可使用定位 */
class LocationService : ForegroundService("location_service", "位置服务", ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
