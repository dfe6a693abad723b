/*
 * Runs a firmware upgrade over BLE by binding to GAIAGATTBLEService and reacting to the messages
 * it posts. startOTAUpgrade stores the callbacks and file and binds the service. One second later
 * it registers bleEventHandler and connects to the device. MESSAGE_GATT_READY then leads to
 * onGattReady, which enables upgrade mode and RWCP and starts sending the file. Upgrade messages
 * become progressCallback and resultCallback calls, and a finished or error event ends in cleanup,
 * which unregisters the handler, disconnects, unbinds and drops the callbacks. The delayed block,
 * bleEventHandler and the ServiceConnection callbacks all run on the main looper.
 */
package com.alvevo.ejeasapp.qualcomm

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.alvevo.ejeasapp.qualcomm.services.GAIAGATTBLEService
import java.io.File

/**
 * 高通低功耗蓝牙OTA管理器（单例）
 * 负责设备连接、文件传输等蓝牙操作
 */
class QualcommBLEOTAManager(private val activity: Activity) {
    private val TAG = "QualcommBLEOTAManager"

    // BLE服务相关
    private var bleService: GAIAGATTBLEService? = null
    /**
     * Set as soon as bindService returns true, not only once onServiceConnected runs, so it means
     * a bind is outstanding rather than that bleService is usable.
     */
    private var isBound = false

    // 文件和回调管理
    private var upgradeFile: File? = null
    /**
     * Receives a percentage from 0 to 100 and a status text. Step messages always pass 0, so only
     * upload progress and completion move the number. cleanup nulls both callbacks, after which
     * later events reach no caller.
     */
    private var progressCallback: ((Float, String) -> Unit)? = null
    private var resultCallback: ((Boolean) -> Unit)? = null

    // 主线程Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        @Volatile
        private var instance: QualcommBLEOTAManager? = null

        // Double-checked locking on the volatile field creates one instance. Once it exists, the
        // activity passed to later calls is ignored and the first one stays in use.
        fun getInstance(activity: Activity): QualcommBLEOTAManager {
            return instance ?: synchronized(this) {
                instance ?: QualcommBLEOTAManager(activity).also { instance = it }
            }
        }

        // Only drops the reference. It does not unbind the service or clear the callbacks, so call
        // cleanup first if an upgrade may be running.
        fun destroy() {
            instance = null
        }
    }

    /**
     * BLE服务连接
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            try {
                // A binder of another type is caught here and leaves bleService null, so the delayed
                // check reports a timeout.
                val binder = service as GAIAGATTBLEService.LocalBinder
                bleService = binder.getService()
                isBound = true
                Log.d(TAG, "BLE服务已连接")
            } catch (e: Exception) {
                Log.e(TAG, "BLE服务连接异常: ${e.message}")
            }
        }

        // Android calls this when the service's host goes away unexpectedly, not on unbindService.
        // A pending delayed check in startOTAUpgrade that runs afterwards reports a timeout.
        override fun onServiceDisconnected(className: ComponentName?) {
            bleService = null
            isBound = false
            Log.d(TAG, "BLE服务已断开")
        }
    }

    /**
     * BLE事件处理器
     * what: 5 = GATT服务发现完成, 7 = 升级事件（arg1区分事件类型）
     */
    private val bleEventHandler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            GAIAGATTBLEService.MESSAGE_GATT_READY -> {
                Log.d(TAG, "========== GATT服务发现完成 ==========")
                Log.d(TAG, "GATT特征已准备好，可以开始发送命令")

                // GATT就绪，开始OTA升级流程
                onGattReady()
            }

            // arg1 selects the upgrade event and obj carries its payload. The payload is read with
            // safe casts, so a payload of the wrong type falls back to a default instead of
            // throwing.
            GAIAGATTBLEService.MESSAGE_UPGRADE -> {
                when (msg.arg1) {
                    // 升级完成
                    GAIAGATTBLEService.UPGRADE_FINISHED -> {
                        Log.d(TAG, "BLE升级完成")
                        progressCallback?.invoke(100f, "BLE升级完成")
                        resultCallback?.invoke(true)
                        // cleanup runs after the result callback, so the caller learns the outcome
                        // before the callbacks are nulled.
                        cleanup()
                    }

                    // 升级错误
                    GAIAGATTBLEService.UPGRADE_ERROR -> {
                        Log.e(TAG, "BLE升级错误: ${msg.obj}")
                        progressCallback?.invoke(0f, "BLE升级失败")
                        resultCallback?.invoke(false)
                        cleanup()
                    }

                    // 请求确认
                    GAIAGATTBLEService.UPGRADE_CONFIRMATION -> {
                        val eventType = msg.obj as? Int
                        Log.d(TAG, "BLE升级请求确认: $eventType")
                        // Every confirmation request is accepted. A missing or non-Int payload is
                        // sent back as type 0.
                        bleService?.sendConfirmation(eventType ?: 0, true)
                    }

                    // 升级步骤
                    GAIAGATTBLEService.UPGRADE_STEP -> {
                        val progress = msg.obj as? Int
                        // For example, obj = 2 shows 传输数据, while null or any value outside 0..5
                        // gives 未知步骤.
                        val stepText = when (progress) {
                            0 -> "连接设备"
                            1 -> "验证文件"
                            2 -> "传输数据"
                            3 -> "提交升级"
                            4 -> "应用升级"
                            5 -> "重置设备"
                            else -> "未知步骤"
                        }
                        Log.d(TAG, "BLE升级步骤: $stepText")
                        progressCallback?.invoke(0f, stepText)
                    }

                    // 上传进度
                    GAIAGATTBLEService.UPGRADE_UPLOAD_PROGRESS -> {
                        // A payload of 37.456 is logged and reported as 37.46% with 37.456f as the
                        // number. A missing payload reports 0.00%.
                        val progress = msg.obj as? Double ?: 0.0
                        Log.d(TAG, "BLE上传进度: ${String.format("%.2f", progress)}%")
                        progressCallback?.invoke(progress.toFloat(), String.format("%.2f", progress) + "%")
                    }
                }
            }

            else -> {
                Log.d(TAG, "收到其他BLE事件: ${msg.what}, arg1=${msg.arg1}")
            }
        }
        // Returning true marks every message as handled, including unknown ones.
        true
    }

    /**
     * 绑定BLE服务
     */
    private fun bindBLEService(): Boolean {
        return try {
            // A second start while still bound skips bindService, and the delayed check then
            // relies on the existing bleService.
            if (isBound) {
                Log.d(TAG, "BLE服务已经绑定")
                return true
            }

            val intent = Intent(activity, GAIAGATTBLEService::class.java)
            val result = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (result) {
                // Bound from here on, so a timeout before the service connects still unbinds.
                isBound = true
                Log.d(TAG, "开始绑定BLE服务")
            } else {
                Log.e(TAG, "绑定BLE服务失败")
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "绑定BLE服务异常: ${e.message}")
            false
        }
    }

    /**
     * 解绑BLE服务
     */
    private fun unbindBLEService() {
        try {
            if (isBound) {
                // Explicit unbinding does not trigger onServiceDisconnected, so the fields are
                // reset here.
                activity.unbindService(serviceConnection)
                isBound = false
                bleService = null
                Log.d(TAG, "已解绑BLE服务")
            }
        } catch (e: Exception) {
            Log.e(TAG, "解绑BLE服务异常: ${e.message}")
        }
    }

    /**
     * 开始高通BLE OTA升级
     */
    fun startOTAUpgrade(
        deviceAddress: String,
        filePath: String,
        progressCallback: (Float, String) -> Unit,
        resultCallback: (Boolean) -> Unit
    ) {
        // The callbacks are stored before the file check, so they stay set even when this call
        // fails early.
        this.progressCallback = progressCallback
        this.resultCallback = resultCallback

        Log.d(TAG, "开始高通BLE OTA升级")
        Log.d(TAG, "设备地址: $deviceAddress")
        Log.d(TAG, "文件路径: $filePath")

        // 检查升级文件是否存在
        val file = File(filePath)
        if (!file.exists()) {
            Log.e(TAG, "OTA文件不存在: $filePath")
            progressCallback(0f, "OTA文件不存在")
            resultCallback(false)
            return
        }

        // 保存升级文件
        this.upgradeFile = file

        // 1. 首先绑定BLE服务
        Log.d(TAG, "步骤1: 绑定BLE服务")
        if (!bindBLEService()) {
            Log.e(TAG, "绑定BLE服务失败")
            progressCallback(0f, "绑定BLE服务失败")
            resultCallback(false)
            return
        }

        // 2. 等待服务连接建立后再连接设备
        Log.d(TAG, "步骤2: 等待BLE服务连接...")
        progressCallback(0f, "正在连接BLE服务...")

        // 延迟连接设备，确保服务已连接
        mainHandler.postDelayed({
            if (isBound && bleService != null) {
                Log.d(TAG, "BLE服务连接成功")

                // 3. 注册事件监听
                Log.d(TAG, "步骤3: 注册事件监听")
                bleService?.addHandler(bleEventHandler)

                // 4. 连接设备
                Log.d(TAG, "步骤4: 连接BLE设备: $deviceAddress")
                progressCallback(0f, "正在连接设备...")

                // On true nothing more happens here. The flow continues only when bleEventHandler
                // receives MESSAGE_GATT_READY.
                if (bleService?.connectToDevice(deviceAddress) == true) {
                    // 步骤5: 等待GATT服务发现完成（通过事件监听）
                    Log.d(TAG, "步骤5: 等待GATT服务发现...")
                    progressCallback(0f, "正在发现GATT服务...")
                } else {
                    Log.e(TAG, "连接BLE设备失败")
                    progressCallback(0f, "连接设备失败")
                    resultCallback(false)
                    cleanup()
                }
            } else {
                Log.e(TAG, "BLE服务连接超时")
                progressCallback(0f, "BLE服务连接超时")
                resultCallback(false)
                // Unlike the connect-failure path, the timeout path only unbinds, so the stored
                // callbacks and upgradeFile are left in place.
                unbindBLEService()
            }
        }, 1000) // 延迟1秒
    }

    /**
     * GATT服务发现完成后的处理
     */
    private fun onGattReady() {
        Log.d(TAG, "步骤6: 启用升级功能")
        // Upgrade mode and RWCP are switched on before startUpgrade, and cleanup switches both off
        // again.
        bleService?.enableUpgrade(true)

        Log.d(TAG, "步骤7: 启用RWCP加速传输")
        bleService?.enableRWCP(true)

        Log.d(TAG, "步骤8: 开始OTA升级")
        progressCallback?.invoke(0f, "开始升级...")

        // 开始升级
        val file = upgradeFile
        // The file is checked again because it may have been removed between startOTAUpgrade and
        // GATT readiness.
        if (file != null && file.exists()) {
            bleService?.startUpgrade(file)
        } else {
            Log.e(TAG, "升级文件不存在或未设置")
            progressCallback?.invoke(0f, "升级文件不存在")
            resultCallback?.invoke(false)
            cleanup()
        }
    }

    /**
     * 终止升级
     */
    fun abortUpgrade() {
        Log.d(TAG, "中止BLE OTA升级")
        // Does nothing when no service is bound. It leaves the handler, connection and callbacks
        // in place, so call cleanup to release them.
        bleService?.abortUpgrade()
    }

    /**
     * 清理资源
     * @param disconnect 是否断开BLE连接
     * @param unbind 是否解绑BLE服务
     */
    fun cleanup(disconnect: Boolean = true, unbind: Boolean = true) {
        Log.d(TAG, "清理高通BLE OTA管理器资源，disconnect=$disconnect, unbind=$unbind")

        // Called with its defaults from the finished, error, connect-failure and missing-file
        // paths. All steps share one try block, so an exception in any of them skips the rest,
        // including unbinding and clearing the callbacks.
        try {
            upgradeFile = null

            // 移除事件监听
            bleService?.removeHandler(bleEventHandler)

            // 禁用升级功能
            bleService?.enableUpgrade(false)

            // 禁用RWCP加速传输
            Log.d(TAG, "禁用RWCP加速传输")
            bleService?.enableRWCP(false)

            // 断开BLE连接
            if (disconnect) {
                Log.d(TAG, "断开BLE连接")
                bleService?.disconnectDevice()
            }

            // 解绑服务
            if (unbind) {
                Log.d(TAG, "解绑BLE服务")
                unbindBLEService()
            }

            progressCallback = null
            resultCallback = null

            Log.d(TAG, "高通BLE OTA管理器资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理BLE资源时发生异常: ${e.message}")
        }
    }
}
