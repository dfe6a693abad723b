/*
 * Runs a firmware upgrade of a Bluetooth device over the app's existing SPP link, acting as the
 * listener for an UpgradeGaiaManager. startOTAUpgrade registers GAIA-data and reboot listeners
 * with BluetoothSPPManager, creates the upgrade manager and starts a 60-second watchdog. Incoming
 * SPP bytes are split into GAIA packets and fed to the manager, and the packets it produces are
 * written back through BluetoothSPPManager. Upload-progress and resume-point events push the
 * watchdog deadline forward and reach the caller's progress callback, while confirmation requests
 * are answered automatically. Finish, error and timeout each report through the result callback
 * and then call cleanup(true), which drops the manager and detaches the SPP listeners.
 */
package com.alvevo.ejeasapp.qualcomm

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alvevo.ejeasapp.BluetoothSPPManager
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError
import com.qualcomm.qti.libraries.vmupgrade.UpgradeManager
import java.io.File

/**
 * 单例类 - 高通OTA升级管理器
 * 通过现有SPP串口传输OTA数据
 */
class QualcommOTAManager(private val activity: Activity) : 
    UpgradeGaiaManager.GaiaManagerListener {
    
    private val TAG = "QualcommOTAManager"
    
    /**
     * Caller callbacks, replaced on every startOTAUpgrade and nulled by cleanup, so events
     * arriving after cleanup are not reported.
     */
    private var progressCallback: ((Float, String) -> Unit)? = null
    private var resultCallback: ((Boolean) -> Unit)? = null
    
    // 设备重启检测相关
    private var waitingForReboot = false
    
    // 超时倒计时检测
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Watchdog task posted on the main looper; it is null whenever no timer is running, which also
     * makes resetTimeoutTimer a no-op.
     */
    private var timeoutRunnable: Runnable? = null
    private val TIMEOUT_DURATION = 60000L  // 60秒超时
    /**
     * Time of the last accepted start or reset, used to debounce resets; zero after stop.
     */
    private var lastResetTime = 0L  // 上次重置时间，用于防抖
    private val MIN_RESET_INTERVAL = 1000L  // 最小重置间隔（1秒），避免频繁重置
    
    // GAIA升级管理器
    private var upgradeManager: UpgradeGaiaManager? = null

    companion object {
        @Volatile
        private var INSTANCE: QualcommOTAManager? = null

        /**
         * Double-checked locking on the volatile INSTANCE; once an instance exists, the activity
         * passed to later calls is ignored.
         */
        fun getInstance(activity: Activity): QualcommOTAManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: QualcommOTAManager(activity).also { INSTANCE = it }
            }
        }

        /**
         * Only drops the shared reference; it does not call cleanup, so any running timer or SPP
         * listeners stay registered.
         */
        fun destroy() {
            INSTANCE = null
        }
    }
    
    
    /**
     * 设置等待重启标志（在升级完成后调用）
     */
    fun setWaitingForReboot() {
        // The only place that arms reboot handling; startOTAUpgrade and cleanup both clear the
        // flag again.
        waitingForReboot = true
    }
    
    /**
     * 启动超时倒计时
     */
    private fun startTimeoutTimer() {
        // stopTimeoutTimer nulls timeoutRunnable, so the check below always builds a fresh
        // Runnable for each start.
        stopTimeoutTimer()
        if (timeoutRunnable == null) {
            timeoutRunnable = Runnable {
                Log.e(TAG, "========== OTA升级超时 ==========")
                Log.e(TAG, "60秒内没有进度更新，升级超时失败")
                
                progressCallback?.invoke(0f, "升级超时")
                // The result is reported before cleanup, because cleanup nulls both callbacks;
                // cleanup then stops the timer and aborts the manager.
                resultCallback?.invoke(false)
                
                // 清理资源，停止GAIA处理
                cleanup(clearUpgradeManager = true)
            }
        }
        timeoutHandler.postDelayed(timeoutRunnable!!, TIMEOUT_DURATION)
        lastResetTime = System.currentTimeMillis()
        Log.d(TAG, "启动超时倒计时: ${TIMEOUT_DURATION / 1000}秒")
    }
    
    /**
     * 重置超时倒计时（防抖：避免频繁重置）
     */
    private fun resetTimeoutTimer() {
        // Example: started at t=0, progress at t=500 is ignored and the deadline stays at 60000;
        // progress at t=1200 reposts it, moving the deadline to 61200.
        val now = System.currentTimeMillis()
        // 防抖：如果距离上次重置时间太短，忽略这次重置
        if (now - lastResetTime < MIN_RESET_INTERVAL) {
            return
        }
        
        // Does nothing when no timer is running, so late progress after stop, finish or error
        // cannot restart the watchdog.
        timeoutRunnable?.let {
            timeoutHandler.removeCallbacks(it)
            timeoutHandler.postDelayed(it, TIMEOUT_DURATION)
            lastResetTime = now
        }
    }
    
    /**
     * 停止超时倒计时
     */
    private fun stopTimeoutTimer() {
        timeoutRunnable?.let {
            timeoutHandler.removeCallbacks(it)
            Log.d(TAG, "停止超时倒计时")
        }
        timeoutRunnable = null
        lastResetTime = 0L
    }
    
    /**
     * 开始OTA升级
     * @param filePath OTA文件路径
     * @param progressCallback 进度回调 (progress: 0-100, message: String)
     * @param resultCallback 结果回调 (success: Boolean)
     */
    fun startOTAUpgrade(
        filePath: String,
        progressCallback: (Float, String) -> Unit,
        resultCallback: (Boolean) -> Unit
    ) {
        // Callbacks are stored before the connection check, so an early failure still leaves them
        // set until the next cleanup.
        this.progressCallback = progressCallback
        this.resultCallback = resultCallback
        
        Log.d(TAG, "开始高通OTA升级: $filePath")
        
        // 重置等待重启标志
        waitingForReboot = false
        
        // 检查SPP是否已连接
        if (!BluetoothSPPManager.isConnected()) {
            Log.e(TAG, "SPP未连接，无法进行OTA升级")
            // Returns before any listener or manager is created, so no cleanup is needed on this
            // path.
            resultCallback(false)
            return
        }
        
        Log.d(TAG, "使用现有SPP连接进行高通OTA升级")
        
        // 启用GAIA数据处理
        BluetoothSPPManager.setGaiaProcessingEnabled(true)
        
        // 注册GAIA数据监听器（接收升级相关的GAIA数据）
        BluetoothSPPManager.setGaiaDataListener { data ->
            handleGaiaData(data)
        }

        // 注册设备重启监听器（设备重启后会发送BB数据）
        BluetoothSPPManager.setDeviceRebootListener {
            // Bytes are only acted on while waitingForReboot is set; see handleDeviceReboot.
            handleDeviceReboot()
        }

        // 初始化GAIA升级管理器
        upgradeManager = UpgradeGaiaManager(
            this,
            UpgradeGaiaManager.TRANSPORT_SPP
        )
        upgradeManager?.enableDebugLogs(true)
        
        // 设置请求超时时间（60秒）
        upgradeManager?.setRequestTimeOut(60000)
        
        // 开始升级
        val file = File(filePath)
        // The listeners and manager already exist at this point, so the missing-file path must
        // call cleanup(true) to detach them.
        if (!file.exists()) {
            Log.e(TAG, "OTA文件不存在: $filePath")
            resultCallback(false)
            cleanup(clearUpgradeManager = true)
            return
        }
        
        // 启动超时倒计时
        startTimeoutTimer()
        
        // The watchdog is started before the upgrade so that a device that never answers the first
        // request still times out.
        upgradeManager?.startUpgrade(file)
    }
    
    /**
     * 中止升级
     */
    fun abortUpgrade() {
        Log.d(TAG, "中止OTA升级")
        // Only stops the watchdog and asks the manager to abort; callbacks and SPP listeners
        // remain until cleanup.
        stopTimeoutTimer()
        upgradeManager?.abortUpgrade()
    }

    /**
     * 处理设备重启检测
     */
    private fun handleDeviceReboot() {
        // 仅在升级结束等待重启时处理 BB，
        // 其余时间的 BB（电量/睡眠等上报）直接忽略，避免误触发升级
        if (!waitingForReboot) {
            Log.d(TAG, "收到BB数据，但当前不在等待重启阶段，忽略（可能是心跳包/电量上报）")
            return
        }
        Log.d(TAG, "========== 检测到设备重启 ==========")
        Log.d(TAG, "数据传输完成后收到BB协议数据，设备已重启")
        // Cleared at once so a second reboot notification does not resend the GAIA handshake.
        waitingForReboot = false

        // 检查是否正在升级
        if (upgradeManager?.isUpgrading() == true) {
            Log.d(TAG, "重新建立GAIA连接以接收COMMIT/IN_PROGRESS确认")

            // 调用 onGaiaReady() 重新建立GAIA连接
            upgradeManager?.onGaiaReady()
            Log.d(TAG, "已调用onGaiaReady()，等待设备响应GAIA消息")
        } else {
            Log.d(TAG, "升级已完成或未开始，忽略")
        }

        Log.d(TAG, "====================================")
    }
    
    /**
     * 处理GAIA数据
     * 将SPP接收到的数据转发给GAIA管理器
     * 注意：SPP 数据块可能包含多个 GAIA 包，需要先分割再处理
     */
    private fun handleGaiaData(data: ByteArray) {
        try {
            Log.d(TAG, "处理GAIA数据，大小: ${data.size}")
            val hexPreview = data.joinToString(" ") { "%02X".format(it) }
            Log.d(TAG, "GAIA数据内容: $hexPreview")
            
            // Data arriving with no active manager, for example after cleanup(true), is dropped
            // after logging.
            if (upgradeManager == null) {
                Log.w(TAG, "UpgradeManager为空！")
                return
            }
            
            // 将数据块分割成独立的 GAIA 包
            val packets = splitGaiaPackets(data)
            Log.d(TAG, "分包结果: ${packets.size} 个GAIA包")
            
            // 依次处理每个包
            packets.forEachIndexed { index, packet ->
                val packetHex = packet.joinToString(" ") { "%02X".format(it) }
                Log.d(TAG, "处理第 ${index + 1} 个包，大小: ${packet.size}, 内容: $packetHex")
                
                // Each packet has its own try, so one failing packet does not stop later packets
                // in the same chunk.
                try {
                    upgradeManager?.onReceiveGAIAPacket(packet)
                } catch (e: Exception) {
                    Log.e(TAG, "处理GAIA包异常: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理GAIA数据失败: ${e.message}", e)
        }
    }
    
    /**
     * 将数据块分割成独立的 GAIA 包
     * 通过包头的长度字段识别包边界（payload 中的 0xFF 不是包的开始）
     * 
     * 实现逻辑：
     * - 每个包 = 8字节头部 + payload（长度在第3字节）+ 可选校验和（第2字节 bit0）
     * - 包内容保留起始的 0xFF 标记
     */
    private fun splitGaiaPackets(data: ByteArray): List<ByteArray> {
        val packets = mutableListOf<ByteArray>()
        var startPos = 0
        
        // 依次按长度字段切出每个包
        while (startPos + 4 <= data.size) {
            // Packet length is 8 plus the byte at offset 3 plus bit 0 of offset 2; with 0x01 at
            // offset 2 and 0x04 at offset 3 the packet is 8+4+1 = 13 bytes. minOf clamps a
            // truncated packet to the buffer end, and since at least 4 bytes remain the loop
            // always advances.
            val packetEnd = minOf(data.size, startPos + 8 + (data[startPos + 3].toInt() and 0xFF) + (data[startPos + 2].toInt() and 0x01))
            // 拷贝 startPos 到包尾
            val packet = data.copyOfRange(startPos, packetEnd)
            packets.add(packet)
            Log.d(TAG, "分割出GAIA包，范围: [$startPos, $packetEnd), 大小: ${packet.size}")
            
            // 更新起始位置：下一个包开始
            startPos = packetEnd
        }
        
        // 添加最后一个包
        if (startPos < data.size) {
            // One to three leftover bytes, too short to hold the length field, become a packet of
            // their own; an empty input returns an empty list.
            val finalPacket = data.copyOfRange(startPos, data.size)
            packets.add(finalPacket)
            Log.d(TAG, "分割出最后一个GAIA包，范围: [$startPos, ${data.size}), 大小: ${finalPacket.size}")
        }
        
        return packets
    }
    
    // ========== GaiaManagerListener 实现 ==========
    
    override fun sendGAIAUpgradePacket(packet: ByteArray, isTransferringData: Boolean): Boolean {
        // Returns whatever sendDataWithResult reports; any exception while logging or sending
        // becomes false.
        return try {
            // 从 GAIA 协议包中提取命令代码（偏移 6-7）
            val commandCode = if (packet.size >= 8) {
                ((packet[6].toInt() and 0xFF) shl 8) or (packet[7].toInt() and 0xFF)
            } else {
                -1
            }
            
            // 命令代码名称映射
            val commandName = when (commandCode) {
                UpgradeGaiaManager.COMMAND_VM_UPGRADE_CONNECT -> "COMMAND_VM_UPGRADE_CONNECT"
                UpgradeGaiaManager.COMMAND_VM_UPGRADE_DISCONNECT -> "COMMAND_VM_UPGRADE_DISCONNECT"
                UpgradeGaiaManager.COMMAND_VM_UPGRADE_CONTROL -> "COMMAND_VM_UPGRADE_CONTROL"
                UpgradeGaiaManager.COMMAND_REGISTER_NOTIFICATION -> "COMMAND_REGISTER_NOTIFICATION"
                else -> "0x${commandCode.toString(16).uppercase()}"
            }
            
            // 特别记录 DISCONNECT 命令
            if (commandCode == UpgradeGaiaManager.COMMAND_VM_UPGRADE_DISCONNECT) {
                Log.w(TAG, "!!! 发送断开连接命令: COMMAND_VM_UPGRADE_DISCONNECT !!!")
                // 打印调用栈，查看是谁触发的
                val stackTrace = Thread.currentThread().stackTrace
                Log.w(TAG, "调用栈:")
                // Skips the first two frames, which come from capturing the stack itself, and logs
                // at most eight caller frames.
                for (i in 2 until minOf(10, stackTrace.size)) {
                    Log.w(TAG, "  at ${stackTrace[i]}")
                }
            }
            
            Log.d(TAG, "发送GAIA包: $commandName, 大小: ${packet.size}, 传输数据: $isTransferringData")
            
            // 不在此重置超时，只有进度回调才会重置超时
            
            // 通过SPP发送GAIA数据
            BluetoothSPPManager.sendDataWithResult(packet)
        } catch (e: Exception) {
            Log.e(TAG, "通过SPP发送GAIA数据失败: ${e.message}")
            false
        }
    }
    
    override fun onRWCPEnabled(enabled: Boolean) {
        Log.d(TAG, "RWCP状态: $enabled")
    }
    
    override fun onRWCPNotSupported() {
        Log.w(TAG, "RWCP不支持")
    }
    
    override fun onUploadProgress(percentage: Double) {
        Log.d(TAG, "上传进度: ${String.format("%.2f", percentage)}%")
        
        // 重置超时倒计时（进度更新表示设备有响应）
        resetTimeoutTimer()
        
        // Progress is formatted with two decimals, e.g. 42.5 becomes "42.50%"; the timeout reset
        // above is debounced, but every event reaches the callback.
        progressCallback?.invoke(percentage.toFloat(), "${String.format("%.2f", percentage)}%")
    }
    
    override fun onResumePointChanged(point: Int) {
        // 恢复点 0-5 依次对应升级的各个步骤
        val stepName = when (point) {
            0 -> "连接设备中..."
            1 -> "验证文件中..."
            2 -> "传输数据中..."
            3 -> "提交升级中..."
            4 -> "应用升级中..."
            5 -> "重置设备"
            else -> "未知步骤"
        }
        Log.d(TAG, "升级步骤: $stepName (ResumePoint: $point)")
        
        // 重置超时倒计时（步骤进度更新表示设备有响应）
        resetTimeoutTimer()
        
        // 通知进度回调（使用步骤信息）
        progressCallback?.invoke(0f, stepName)
    }
    
    override fun onUpgradeFinish() {
        Log.d(TAG, "========== 升级完成 ==========")
        Log.d(TAG, "所有确认步骤已完成，设备升级成功")
        
        // 停止超时倒计时
        stopTimeoutTimer()
        
        progressCallback?.invoke(100f, "升级完成")
        resultCallback?.invoke(true)
        
        // 清理资源，停止GAIA处理
        cleanup(clearUpgradeManager = true)
    }
    
    override fun onUpgradeError(error: UpgradeError) {
        Log.e(TAG, "========== 升级错误 ==========")
        Log.e(TAG, "错误信息: ${error.string}")
        Log.e(TAG, "错误类型: ${error.error}")
        
        // 停止超时倒计时
        stopTimeoutTimer()
        
        // 错误类型 1：设备未准备好
        if (error.error == UpgradeError.DEVICE_NOT_READY) {
            // DEVICE_NOT_READY is only logged; it still fails the upgrade like any other error.
            Log.w(TAG, "设备未准备好，可能需要重试")
        }
        
        // Unlike finish and timeout, errors send no progress message, only the failed result.
        resultCallback?.invoke(false)
        
        // 清理资源
        cleanup(clearUpgradeManager = true)
        
        Log.e(TAG, "===============================")
    }
    
    override fun askConfirmation(type: Int) {
        // 直接发送确认
        Log.d(TAG, "========== 收到确认请求 ==========")
        Log.d(TAG, "确认类型代码: $type")
        
        // Three types are accepted and two rejected; an unknown type gets no reply, so unless
        // other events reset it the watchdog ends the upgrade after 60 seconds.
        when (type) {
            UpgradeManager.TRANSFER_COMPLETE -> {
                Log.d(TAG, "✓ 传输完成确认 (TRANSFER_COMPLETE) - 自动继续")
                upgradeManager?.sendConfirmation(type, true)
                // 传输完成后，等待设备断开连接
                Log.d(TAG, "数据传输完成，等待设备断开连接")
            }
            UpgradeManager.COMMIT -> {
                Log.d(TAG, "✓ 提交确认 (COMMIT) - 自动提交")
                upgradeManager?.sendConfirmation(type, true)
            }
            UpgradeManager.IN_PROGRESS -> {
                Log.d(TAG, "✓ 进行中确认 (IN_PROGRESS) - 自动继续")
                upgradeManager?.sendConfirmation(type, true)
            }
            UpgradeManager.FILE_DIFFERENT -> {
                Log.w(TAG, "✗ 文件不同警告 (FILE_DIFFERENT) - 自动中止")
                // 文件不同，不继续升级
                upgradeManager?.sendConfirmation(type, false)
            }
            UpgradeManager.BATTERY_LOW -> {
                Log.w(TAG, "✗ 低电量警告 (BATTERY_LOW) - 自动中止")
                // 电量低，不继续升级
                upgradeManager?.sendConfirmation(type, false)
            }
            else -> {
                Log.w(TAG, "? 未知确认类型: $type")
            }
        }
        
        Log.d(TAG, "==================================")
    }
    
    override fun onVMUpgradeDisconnected() {
        Log.w(TAG, "========== VM升级断开连接 ==========")
        Log.w(TAG, "收到 COMMAND_VM_UPGRADE_DISCONNECT 的ACK")
        
        // 分析调用栈，判断原因
        val stackTrace = Thread.currentThread().stackTrace
        var isIncorrectState = false
        
        // Scans the whole stack for a frame whose method name contains
        // receiveUnsuccessfulAcknowledgement to choose the log message; no state is changed either
        // way.
        for (element in stackTrace) {
            if (element.methodName.contains("receiveUnsuccessfulAcknowledgement")) {
                isIncorrectState = true
                break
            }
        }
        
        if (isIncorrectState) {
            Log.w(TAG, "原因：设备返回错误状态（INCORRECT STATE），触发自动断开")
            Log.w(TAG, "这是设备固件问题，设备会自己恢复并继续")
        } else {
            Log.w(TAG, "原因：正常断开或设备重启")
            Log.w(TAG, "启用设备重启检测，等待接收BB协议数据")
        }
        
        Log.w(TAG, "====================================")
    }
    

    
    /**
     * 清理资源
     * @param clearUpgradeManager 是否清空 upgradeManager（默认 false，保留等待重启）
     */
    fun cleanup(clearUpgradeManager: Boolean = false) {
        Log.d(TAG, "清理高通OTA管理器资源，clearUpgradeManager=$clearUpgradeManager")
        try {
            // Callbacks and the reboot flag are always cleared, so cleanup(false) silences
            // reporting but keeps the manager and SPP listeners registered.
            progressCallback = null
            resultCallback = null
            waitingForReboot = false
            
            if (clearUpgradeManager) {
                // 清空升级管理器并移除所有监听器
                Log.d(TAG, "升级已完成，清空升级管理器并禁用GAIA处理")
                // Stopping the timer first keeps a pending timeout from firing after the manager
                // is gone.
                stopTimeoutTimer()
                upgradeManager?.abortUpgrade()
                upgradeManager = null
                // GAIA processing is disabled and both SPP listeners are removed, so later SPP
                // data no longer reaches this class.
                BluetoothSPPManager.setGaiaProcessingEnabled(false)
                BluetoothSPPManager.setGaiaDataListener(null)
                BluetoothSPPManager.setDeviceRebootListener(null)
            } else {
                // 保留升级管理器
                Log.d(TAG, "保留升级管理器，等待设备重启后继续")
            }
            
            Log.d(TAG, "高通OTA管理器资源清理完成")
        } catch (e: Exception) {
            Log.e(TAG, "清理资源时发生异常: ${e.message}")
        }
    }
}
