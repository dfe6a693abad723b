package com.alvevo.ejeasapp.microphoneServer

import android.content.pm.ServiceInfo
import com.alvevo.ejeasapp.ForegroundService

/** 麦克风前台服务：让应用在后台时仍可使用麦克风 */
class MicrophoneService : ForegroundService("microphone_service", "麦克风服务", ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
