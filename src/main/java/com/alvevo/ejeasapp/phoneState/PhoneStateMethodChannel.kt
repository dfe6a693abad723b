/*
 * Forwards Android phone-state broadcasts to Flutter. Construction sets up a method channel that
 * starts or stops listening, an event channel whose sink is kept while the Dart side is
 * subscribed, and a PhoneStateReceiver that reports back to this object. startListening registers
 * the receiver with the context, and the receiver then calls onPhoneStateChanged, which sends a
 * map through the sink. isListening keeps registration and unregistration paired.
 */
package com.alvevo.ejeasapp.phoneState

import android.content.Context
import android.content.IntentFilter
import android.telephony.TelephonyManager
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * 电话状态Method Channel处理类
 * 负责与Flutter端通信，处理电话状态监听的启动和停止请求
 */
class PhoneStateMethodChannel(private val context: Context, flutterEngine: FlutterEngine) : PhoneStateReceiver.PhoneStateCallback {
    
    companion object {
        private const val TAG = "PhoneStateManager"
        private const val CHANNEL_NAME = "com.alvevo.ejeasapp/phone_state"
        private const val EVENT_CHANNEL_NAME = "com.alvevo.ejeasapp/phone_state_events"
    }
    
    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    /**
     * Set by onListen and cleared by onCancel or stopListening; while it is null, state changes
     * are logged but not sent.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val phoneStateReceiver: PhoneStateReceiver
    /**
     * True only while phoneStateReceiver is registered with context, so repeated start or stop
     * calls do nothing.
     */
    private var isListening = false
    
    init {
        // 创建Method Channel
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        
        // 设置Method Channel的Method Call Handler
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "startListening" -> {
                    startListening()
                    // The reply is true whether or not registration succeeded, because
                    // startListening catches its own exceptions.
                    result.success(true)
                }
                "stopListening" -> {
                    stopListening()
                    result.success(true)
                }
                else -> {
                    // Any other method name is reported back to Dart as not implemented.
                    result.notImplemented()
                }
            }
        }
        
        // 创建Event Channel
        eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL_NAME)
        
        // 设置Event Channel的Stream Handler
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Log.d(TAG, "EventChannel onListen")
                // This sink is replaced each time Dart subscribes again, including after
                // stopListening has cleared it.
                eventSink = events
            }
            
            override fun onCancel(arguments: Any?) {
                Log.d(TAG, "EventChannel onCancel")
                eventSink = null
            }
        })
        
        // 初始化电话状态接收器
        phoneStateReceiver = PhoneStateReceiver()
        // The receiver hands its state strings back through onPhoneStateChanged below.
        phoneStateReceiver.setCallback(this)
    }
    
    /**
     * 开始监听电话状态
     */
    private fun startListening() {
        if (isListening) {
            Log.d(TAG, "电话状态监听已在运行，跳过重复启动")
            return
        }
        
        Log.d(TAG, "开始监听电话状态")
        try {
            val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            // The receiver is registered at runtime with this context, so it receives broadcasts
            // only between start and stop.
            context.registerReceiver(phoneStateReceiver, filter)
            isListening = true
            Log.d(TAG, "电话状态监听启动成功")
        } catch (e: Exception) {
            Log.e(TAG, "注册电话状态监听器失败: ${e.message}")
            // Left false so that a later startListening call tries to register again.
            isListening = false
        }
    }
    
    /**
     * 停止监听电话状态
     */
    private fun stopListening() {
        if (!isListening) {
            Log.d(TAG, "电话状态监听未在运行，跳过停止操作")
            return
        }
        
        Log.d(TAG, "停止监听电话状态")
        try {
            context.unregisterReceiver(phoneStateReceiver)
            // 清除事件接收器，确保不会再发送消息
            eventSink = null
            isListening = false
            Log.d(TAG, "电话状态监听已完全停止")
        } catch (e: Exception) {
            Log.e(TAG, "注销电话状态监听器失败: ${e.message}")
            // Reset even on failure, so a later start is not blocked by a stale flag.
            isListening = false
        }
    }
    
    /**
     * 处理电话状态变化
     * @param state 电话状态代码 (IDLE, RINGING, OFFHOOK)
     * @param phoneNumber 电话号码
     */
    override fun onPhoneStateChanged(state: String, phoneNumber: String?) {
        // phoneNumber may be null when the broadcast carried no number.
        Log.d(TAG, "电话状态变化: $state, 电话号码: $phoneNumber")
        
        // 构造事件数据
        val eventData = mapOf(
            "state" to state,
            "phoneNumber" to phoneNumber,
            "timestamp" to System.currentTimeMillis()
        )
        
        // 通过Event Channel发送事件
        eventSink?.success(eventData)
    }
}
