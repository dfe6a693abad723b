/*
 * Connects a Flutter engine to the native firmware-update code. Flutter calls on the method
 * channel pick an update routine from a module method string. That routine sends progress maps to
 * Flutter through the event channel and finally answers the stored pending result. The result
 * field is shared by every branch, so a newer call replaces the one that an update in progress
 * will answer. Events are posted to the main thread and are dropped while no Dart listener is
 * attached. The bridge also registers on the default EventBus, where a posted String answers the
 * pending result.
 */
package com.alvevo.ejeasapp.viewcontrollerBridge

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alvevo.ejeasapp.jl_ota.JLOtaFuncManager
import com.alvevo.ejeasapp.jl_ota.OTAProgressCallback
import com.alvevo.ejeasapp.jl_ota.OtaViewController
import com.alvevo.ejeasapp.qualcomm.QualcommBLEOTAManager
import com.alvevo.ejeasapp.qualcomm.QualcommOTAManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The Activity serves as the Context for the update managers and as the starter of the test
 * screen.
 */
class ViewControllerBridge(flutterEngine: FlutterEngine, private val context: Activity) {
    /**
     * Both channel names must match the names used on the Dart side, or calls and events never
     * meet.
     */
    private val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "ViewControllerFlutterMethodChannel")
    private val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "OTAProgressEventChannel")
    /**
     * Set by onListen and cleared by onCancel; while it is null, sendProgressEvent delivers
     * nothing.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Flutter channel calls are routed through this main-looper handler, because update callbacks
     * can arrive on other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only by startQualcommBLEOTAUpdate and cleared when that update completes or throws.
     */
    private var qualcommBLEOTAManager: QualcommBLEOTAManager? = null
    /**
     * Kept here so that a later waitingForReboot call can reach the running SPP update; while it
     * is null, waitingForReboot just replies.
     */
    private var qualcommOTAManager: QualcommOTAManager? = null

    /**
     * Pending reply for the last GoOTAUpdate or openOTATestPage call. It is not cleared after
     * being answered, so every later answer targets the same object.
     */
    var result: MethodChannel.Result? = null

    init {
        // The lambda's result parameter shadows the field, so this.result is how a branch keeps it
        // for callbacks that answer later.
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "GoOTAUpdate" -> {
                    this.result = result
                    val blePath = call.argument<String>("blePath")
                    val meshPath = call.argument<String>("meshPath")

                    val bleModuleMethod = call.argument<String>("bleModuleMethod")
                    val meshModuleMethod = call.argument<String>("meshModuleMethod")

                    // A non-empty blePath wins and meshPath is read only when blePath is null or
                    // empty. Method "1" routes to the Qualcomm SPP update, "2" to the JL update,
                    // and any other value, or no path at all, answers false at once.
                    if (!blePath.isNullOrEmpty()) {
                        if(bleModuleMethod == "1") {
                            startQualcommOTAUpdate(blePath, "")
                        }else if(bleModuleMethod == "2") {
                            startOTAUpdate("", blePath)
                        }else {
                            result.success(false)
                        }
                    } else if (!meshPath.isNullOrEmpty()) {
                        if(meshModuleMethod == "1") {
                            startQualcommOTAUpdate(meshPath, "")
                        }else if(meshModuleMethod == "2") {
                            startOTAUpdate("", meshPath)
                        }else {
                            result.success(false)
                        }

                    } else {
                        result.success(false)
                    }
                }
                "waitingForReboot"->{
                    // Replies null right away, whether or not an SPP manager exists.
                    qualcommOTAManager?.setWaitingForReboot()
                    result.success(null)
                }
                "openOTATestPage" -> {
                   // No reply is made in this branch; the stored result is answered later by
                   // onMessageEvent when a String arrives on the EventBus.
                   this.result = result
                    // 打开OTA测试页面
                    val intent = Intent(context, OtaViewController::class.java)
                    // 传递一些默认文件名
                    intent.putExtra("blePath", "456")
                    intent.putExtra("meshPath", "123")
                    context.startActivity(intent)
                }
                else -> result.notImplemented()
            }
        }
        // Registering on EventBus needs the @Subscribe method below to exist, otherwise register
        // throws.
        setupEventChannel()
        EventBus.getDefault().register(this)
    }

    /**
     * Only one sink is held, so a new onListen replaces the previous one and only the latest Dart
     * subscriber gets events.
     */
    private fun setupEventChannel(){
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                Log.d("ViewControllerBridge", "EventChannel 开始监听")
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                Log.d("ViewControllerBridge", "EventChannel 取消监听")
            }
        })
    }

    /**
     * Runs the JL update. Callers pass the file name as the second argument, which is the one used
     * to build the path. Work continues in a coroutine, and the outcome is reported through
     * JLOtaFuncManager's callback.
     */
    private fun startOTAUpdate(bleFileName: String, meshFileName: String) {
        try {
            // This runs on the calling thread before the coroutine starts; if it throws, the outer
            // catch sends an error event and replies false at once.
            JLOtaFuncManager.initOTAManager()
            
            // Flutter文件存储在应用的私有目录下
            val blePathFile = "data/user/0/com.alvevo.ejeasapp/app_flutter/" +meshFileName
            
            Log.d("ViewControllerBridge", "OTA文件路径: $blePathFile")

            // 在后台线程中执行OTA升级操作
            // Its outcome may come on this background thread, so each reply is posted to the main
            // thread, where Flutter takes replies.
            GlobalScope.launch {
                try {
                    // 延迟3秒后开始执行OTA升级
                    delay(3000)
                    Log.d("ViewControllerBridge", "3秒后开始执行OTA升级")
                    
                    // Sent before startOTA, so a listener sees start before any progress event.
                    sendProgressEvent("start", 0.0f, "")

                    JLOtaFuncManager.startOTA(blePathFile, object : OTAProgressCallback {
                        override fun onProgress(progress: Float) {
                            // The message is the truncated whole percent; for example, 42.7 gives
                            // 42%.
                            sendProgressEvent("progress", progress, "${progress.toInt()}%")
                        }
                        
                        override fun onSuccess() {
                            // OTA成功后清理状态
                            try {
                                // Cleanup runs before the success event. A cleanup exception is
                                // only logged and does not turn the success into a failure.
                                JLOtaFuncManager.destroy()
                                Log.d("ViewControllerBridge", "OTA状态已清理")
                            } catch (e: Exception) {
                                Log.e("ViewControllerBridge", "清理OTA状态失败: ${e.message}")
                            }
                            
                            sendProgressEvent("success", 100.0f, "")
                            mainHandler.post { result?.success(true) }
                        }
                        
                        override fun onFailure(error: String) {
                            // OTA失败后也要清理状态
                            try {
                                JLOtaFuncManager.destroy()
                                Log.d("ViewControllerBridge", "OTA状态已清理")
                            } catch (e: Exception) {
                                Log.e("ViewControllerBridge", "清理OTA状态失败: ${e.message}")
                            }
                            
                            // The error event carries the callback's error text with progress 0.
                            sendProgressEvent("error", 0.0f, error)
                            mainHandler.post { result?.success(false) }
                        }
                    })
                } catch (e: Exception) {
                    Log.e("ViewControllerBridge", "OTA升级协程异常: ${e.message}")
                    // If e.message is null, toString yields the text null.
                    sendProgressEvent("error", 0.0f, e.message.toString())
                    mainHandler.post { result?.success(false) }
                }
            }

        } catch (e: Exception) {
            Log.e("ViewControllerBridge", "OTA升级异常: ${e.message}")
            sendProgressEvent("error", 0.0f,"OTA升级异常: ${e.message}")
            // This catch runs on the handler's calling thread, the main thread, so the reply is
            // made directly without posting.
            result?.success(false)
        }
    }

    /**
     * Checks the name and the file first, replying false at once if either check fails. It then
     * hands the path to QualcommOTAManager and forwards its progress as events and its completion
     * flag as the reply.
     */
    private fun startQualcommOTAUpdate(bleFileName: String?, meshFileName: String) {
        try {
            if(bleFileName.isNullOrEmpty()){
                Log.e("ViewControllerBridge", "OTA文件名为空")
                // These early returns reply false without sending an error event, unlike the BLE
                // variant.
                result?.success(false)
                return
            }
            val filePath = "data/user/0/com.alvevo.ejeasapp/app_flutter/" +bleFileName
            val file = File(filePath)
            Log.d("ViewControllerBridge", "OTA文件路径: $filePath")
            
            if(!file.exists()){
                Log.e("ViewControllerBridge", "OTA文件不存在: $filePath")
                result?.success(false)
                return
            }
            
            Log.d("ViewControllerBridge", "开始高通SPP OTA升级: $filePath")
            
            // 使用高通OTA管理器进行升级
            qualcommOTAManager = QualcommOTAManager.getInstance(context)
            qualcommOTAManager?.startOTAUpgrade(filePath, { progress, message ->
                sendProgressEvent("progress", progress, message)
            }, { success ->
                qualcommOTAManager?.cleanup(true)
                qualcommOTAManager = null
                // The result may come from the SPP reader thread; Flutter takes replies on the main thread.
                mainHandler.post { result?.success(success) }
            })
            
        } catch (e: Exception) {
            Log.e("ViewControllerBridge", "高通OTA升级异常: ${e.message}")
            // Tears down any manager created before the throw, so a failed start leaves the field
            // null.
            qualcommOTAManager?.cleanup(true)
            qualcommOTAManager = null
            result?.success(false)
        }
    }
    
    /**
     * Same flow as the SPP path, but it also needs a device address. It sends an error event on
     * each failed check and a success or error event on completion.
     */
    private fun startQualcommBLEOTAUpdate(bleFileName: String?, meshFileName: String?, deviceAddress: String?) {
        try {
            if(bleFileName.isNullOrEmpty()){
                Log.e("ViewControllerBridge", "BLE OTA文件名为空")
                result?.success(false)
                return
            }
            
            if(deviceAddress.isNullOrEmpty()){
                Log.e("ViewControllerBridge", "BLE设备地址为空")
                sendProgressEvent("error", 0.0f,"BLE设备地址为空")
                result?.success(false)
                return
            }
            
            val filePath = "data/user/0/com.alvevo.ejeasapp/app_flutter/" + bleFileName
            val file = File(filePath)
            if(!file.exists()){
                Log.e("ViewControllerBridge", "BLE OTA文件不存在: $filePath")
                sendProgressEvent("error", 0.0f,"BLE OTA文件不存在")
                result?.success(false)
                return
            }
            
            Log.d("ViewControllerBridge", "开始高通BLE OTA升级")
            Log.d("ViewControllerBridge", "设备地址: $deviceAddress")
            Log.d("ViewControllerBridge", "文件路径: $filePath")
            
            // 使用高通BLE OTA管理器进行升级
            qualcommBLEOTAManager = QualcommBLEOTAManager.getInstance(context)
            qualcommBLEOTAManager?.startOTAUpgrade(deviceAddress, filePath, { progress, message ->
                sendProgressEvent("progress", progress, message)
            }, { success ->
                qualcommBLEOTAManager?.cleanup(true)
                qualcommBLEOTAManager = null
                // The final event is sent before the reply.
                if (success) {
                    sendProgressEvent("success", 100.0f,"BLE OTA升级成功")
                } else {
                    sendProgressEvent("error", 0.0f,"BLE OTA升级失败")
                }
                result?.success(success)
            })
        } catch (e: Exception) {
            Log.e("ViewControllerBridge", "高通BLE OTA升级异常: ${e.message}")
            qualcommBLEOTAManager?.cleanup(true)
            qualcommBLEOTAManager = null
            sendProgressEvent("error", 0.0f,"BLE OTA升级异常: ${e.message}")
            result?.success(false)
        }
    }

    /**
     * The map keys type, progress and message form each event. Posting defers the send, and the
     * handler runs posts in order, so events reach Flutter in the order they were posted.
     */
    fun sendProgressEvent(type: String, progress: Float,message: String){
        // 确保在主线程中发送事件
        mainHandler.post {
            try {
                val eventData = mapOf(
                    "type" to type,
                    "progress" to progress,
                    "message" to message
                )
                // When no listener is attached, nothing is sent and the event is lost; events are
                // not buffered.
                eventSink?.success(eventData)
                Log.d("ViewControllerBridge", "发送事件: $eventData")
            } catch (e: Exception) {
                // A failing send is only logged, so one bad event does not stop later ones.
                Log.e("ViewControllerBridge", "发送事件失败: ${e.message}")
            }
        }
    }

    // Called when a String message is posted on the EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: String) {
        // Handle the message event
        println("message: $message")
        // Only the exact string success replies true; any other text, such as Success, replies
        // false.
        if (message == "success") {
            println("onMessageEvent success")
            // Answers whichever result is stored, which is the GoOTAUpdate one if that call came
            // after openOTATestPage.
            result?.success(true)
        } else {
            println("onMessageEvent false")
            result?.success(false)
        }
    }
}
