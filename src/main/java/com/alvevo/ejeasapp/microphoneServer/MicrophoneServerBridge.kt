package com.alvevo.ejeasapp.microphoneServer

import android.content.Context
import com.alvevo.ejeasapp.ForegroundServiceBridge
import io.flutter.embedding.engine.FlutterEngine

/** "com.alvevo.ejeasapp/microphone_server"：启动/停止麦克风前台服务 */
class MicrophoneServerBridge(context: Context, flutterEngine: FlutterEngine) :
    ForegroundServiceBridge(context, flutterEngine, "com.alvevo.ejeasapp/microphone_server", MicrophoneService::class.java)
