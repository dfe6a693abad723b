package com.alvevo.ejeasapp.qualcomm.gaia

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError
import com.qualcomm.qti.libraries.vmupgrade.UpgradeManager
import java.io.File
import java.io.IOException

/**
 * GAIA升级管理器
 * 在GAIA协议上承载升级协议（协议本身交给升级库的 UpgradeManager 状态机）
 * transport 1：SPP帧 FF 01 flags(bit0=末尾校验和) 长度 vendor(2) command(2) payload [校验和]
 * transport 2：BLE，vendor(2) command(2) payload，无帧头（直接读写GATT特征）
 */
class UpgradeGaiaManager(private val listener: GaiaManagerListener, private val transport: Int) :
    UpgradeManager.UpgradeManagerListener {

    interface GaiaManagerListener {
        fun sendGAIAUpgradePacket(packet: ByteArray, isTransferringData: Boolean): Boolean
        fun onRWCPEnabled(enabled: Boolean)
        fun onRWCPNotSupported()
        fun onUploadProgress(percentage: Double)
        fun onResumePointChanged(point: Int)
        fun onUpgradeFinish()
        fun onUpgradeError(error: UpgradeError)
        fun askConfirmation(type: Int)
        fun onVMUpgradeDisconnected()
    }

    companion object {
        const val TRANSPORT_SPP = 1
        const val VENDOR_QUALCOMM = 0x000A
        const val COMMAND_SET_DATA_ENDPOINT_MODE = 0x022E
        const val COMMAND_VM_UPGRADE_CONNECT = 0x0640
        const val COMMAND_VM_UPGRADE_DISCONNECT = 0x0641
        const val COMMAND_VM_UPGRADE_CONTROL = 0x0642
        const val COMMAND_REGISTER_NOTIFICATION = 0x4001
        const val COMMAND_EVENT_NOTIFICATION = 0x4003
        const val ACKNOWLEDGMENT_MASK = 0x8000
        const val EVENT_VMU_PACKET = 0x12
        const val STATUS_SUCCESS = 0
        const val STATUS_NOT_SUPPORTED = 1
    }

    private val TAG = "UpgradeGaiaManager"
    private val upgradeManager = UpgradeManager(this)
    private var debugLogs = false

    // 请求超时：发出的命令在该时间内没有应答则升级失败（0 表示不检测）
    private var requestTimeOut = 0L
    private var pendingAcks = 0
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { onRequestTimeOut() }
    private var rwcpRequested = false

    fun enableDebugLogs(enabled: Boolean) {
        debugLogs = enabled
    }

    fun setRequestTimeOut(timeOut: Long) {
        requestTimeOut = timeOut
    }

    @Synchronized
    fun startUpgrade(file: File) {
        val bytes = try {
            file.readBytes()
        } catch (e: IOException) {
            Log.e(TAG, "读取升级文件失败: ${e.message}")
            listener.onUpgradeError(UpgradeError(UpgradeError.FILE_ERROR))
            return
        }
        upgradeManager.startUpgrade(bytes)
        onGaiaReady()
    }

    /**
     * GAIA链路可用（开始升级时，或设备重启后重新连上时）：注册升级通知，再连接升级
     */
    @Synchronized
    fun onGaiaReady() {
        if (!upgradeManager.isUpgrading) {
            return
        }
        sendGaiaCommand(COMMAND_REGISTER_NOTIFICATION, byteArrayOf(EVENT_VMU_PACKET.toByte()))
    }

    @Synchronized
    fun abortUpgrade() {
        if (!upgradeManager.isUpgrading) {
            return
        }
        upgradeManager.abort()
        sendGaiaCommand(COMMAND_VM_UPGRADE_DISCONNECT)
        pendingAcks = 0
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    fun isUpgrading(): Boolean = upgradeManager.isUpgrading

    @Synchronized
    fun sendConfirmation(type: Int, accept: Boolean) {
        upgradeManager.sendConfirmation(type, accept)
    }

    /** 请求设备使用RWCP传输升级数据（BLE） */
    @Synchronized
    fun setRWCPMode(enabled: Boolean) {
        rwcpRequested = enabled
        sendGaiaCommand(COMMAND_SET_DATA_ENDPOINT_MODE, byteArrayOf(if (enabled) 1 else 0))
    }

    @Synchronized
    fun onReceiveGAIAPacket(data: ByteArray) {
        // SPP帧的 payload 长度在第3字节，末尾的校验和不属于 payload
        val start = if (transport == TRANSPORT_SPP) 4 else 0
        val end = if (transport == TRANSPORT_SPP) start + 4 + (data[3].toInt() and 0xFF) else data.size
        val vendor = readUInt16(data, start)
        val command = readUInt16(data, start + 2)
        val payload = data.copyOfRange(start + 4, end)
        if (debugLogs) Log.d(TAG, "收到GAIA包: vendor=$vendor, command=0x${command.toString(16)}, payload=${payload.size}")
        if (vendor != VENDOR_QUALCOMM) {
            return
        }
        if (command and ACKNOWLEDGMENT_MASK != 0) {
            receiveAcknowledgement(command and ACKNOWLEDGMENT_MASK.inv(), payload[0].toInt() and 0xFF)
        } else if (command == COMMAND_EVENT_NOTIFICATION && payload[0].toInt() == EVENT_VMU_PACKET) {
            upgradeManager.receiveUpgradePacket(payload.copyOfRange(1, payload.size))
        }
    }

    private fun receiveAcknowledgement(command: Int, status: Int) {
        if (pendingAcks > 0 && --pendingAcks == 0) {
            timeoutHandler.removeCallbacks(timeoutRunnable)
        }
        if (status != STATUS_SUCCESS) {
            receiveUnsuccessfulAcknowledgement(command, status)
            return
        }
        when (command) {
            COMMAND_REGISTER_NOTIFICATION -> sendGaiaCommand(COMMAND_VM_UPGRADE_CONNECT)
            COMMAND_VM_UPGRADE_CONNECT -> upgradeManager.onUpgradeConnected()
            COMMAND_VM_UPGRADE_DISCONNECT -> onUpgradeDisconnected()
            COMMAND_SET_DATA_ENDPOINT_MODE -> listener.onRWCPEnabled(rwcpRequested)
        }
    }

    private fun receiveUnsuccessfulAcknowledgement(command: Int, status: Int) {
        Log.w(TAG, "命令 0x${command.toString(16)} 应答失败，状态: $status")
        when (command) {
            COMMAND_SET_DATA_ENDPOINT_MODE -> if (status == STATUS_NOT_SUPPORTED) listener.onRWCPNotSupported()
            COMMAND_VM_UPGRADE_DISCONNECT -> onUpgradeDisconnected()
            // 设备不接受升级命令（如状态不对）
            else -> if (upgradeManager.isUpgrading) failUpgrade()
        }
    }

    /** 设备未就绪：中止升级并断开升级连接 */
    private fun failUpgrade() {
        upgradeManager.abort()
        sendGaiaCommand(COMMAND_VM_UPGRADE_DISCONNECT)
        listener.onUpgradeError(UpgradeError(UpgradeError.DEVICE_NOT_READY))
    }

    private fun onUpgradeDisconnected() {
        listener.onVMUpgradeDisconnected()
        if (upgradeManager.isComplete) {
            listener.onUpgradeFinish()
        }
    }

    @Synchronized
    private fun onRequestTimeOut() {
        if (pendingAcks == 0 || !upgradeManager.isUpgrading) {
            return
        }
        Log.e(TAG, "设备在 ${requestTimeOut}ms 内没有应答")
        pendingAcks = 0
        failUpgrade()
    }

    private fun sendGaiaCommand(command: Int, payload: ByteArray = ByteArray(0), isTransferringData: Boolean = false) {
        val packet = byteArrayOf(
            (VENDOR_QUALCOMM shr 8).toByte(), VENDOR_QUALCOMM.toByte(), (command shr 8).toByte(), command.toByte()
        ) + payload
        val bytes = if (transport == TRANSPORT_SPP) {
            byteArrayOf(0xFF.toByte(), 0x01, 0x00, payload.size.toByte()) + packet
        } else {
            packet
        }
        // 升级进行中才计应答超时
        if (upgradeManager.isUpgrading && requestTimeOut > 0) {
            pendingAcks++
            timeoutHandler.removeCallbacks(timeoutRunnable)
            timeoutHandler.postDelayed(timeoutRunnable, requestTimeOut)
        }
        if (debugLogs) Log.d(TAG, "发送GAIA命令: 0x${command.toString(16)}, payload=${payload.size}")
        if (!listener.sendGAIAUpgradePacket(bytes, isTransferringData)) {
            Log.w(TAG, "GAIA命令发送失败: 0x${command.toString(16)}")
        }
    }

    private fun readUInt16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    // ========== UpgradeManager 回调 ==========

    override fun sendUpgradePacket(packet: ByteArray, isTransferringData: Boolean) {
        sendGaiaCommand(COMMAND_VM_UPGRADE_CONTROL, packet, isTransferringData)
    }

    override fun onResumePointChanged(point: Int) = listener.onResumePointChanged(point)

    override fun onUploadProgress(percentage: Double) = listener.onUploadProgress(percentage)

    override fun askConfirmationFor(type: Int) = listener.askConfirmation(type)

    override fun onUpgradeError(error: UpgradeError) = listener.onUpgradeError(error)

    override fun disconnectUpgrade() = sendGaiaCommand(COMMAND_VM_UPGRADE_DISCONNECT)
}
