package com.alvevo.ejeasapp.qualcomm.services

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.alvevo.ejeasapp.qualcomm.gaia.UpgradeGaiaManager
import com.qualcomm.qti.libraries.ble.RWCPClient
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError
import java.io.File
import java.util.UUID

/**
 * 高通GAIA over BLE GATT服务（绑定服务）
 * 命令写入命令特征，应答与通知来自应答特征，RWCP升级数据写入数据特征
 */
@SuppressLint("MissingPermission")
class GAIAGATTBLEService : Service(), UpgradeGaiaManager.GaiaManagerListener, RWCPClient.RWCPListener {
    private val TAG = "GAIAGATTBLEService"

    companion object {
        // GAIA GATT服务及特征
        val GAIA_SERVICE_UUID: UUID = UUID.fromString("7c1e0100-5a3b-4f8e-9d21-6b0e4a2c8f13")
        val GAIA_COMMAND_UUID: UUID = UUID.fromString("7c1e0101-5a3b-4f8e-9d21-6b0e4a2c8f13")
        val GAIA_RESPONSE_UUID: UUID = UUID.fromString("7c1e0102-5a3b-4f8e-9d21-6b0e4a2c8f13")
        val GAIA_DATA_UUID: UUID = UUID.fromString("7c1e0103-5a3b-4f8e-9d21-6b0e4a2c8f13")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // 发给Handler的事件
        const val MESSAGE_GATT_READY = 5
        const val MESSAGE_UPGRADE = 7

        // MESSAGE_UPGRADE 的 arg1
        const val UPGRADE_FINISHED = 0
        const val UPGRADE_CONFIRMATION = 1
        const val UPGRADE_STEP = 2
        const val UPGRADE_ERROR = 3
        const val UPGRADE_UPLOAD_PROGRESS = 4
    }

    inner class LocalBinder : Binder() {
        fun getService(): GAIAGATTBLEService = this@GAIAGATTBLEService
    }

    private val binder = LocalBinder()
    private val handlers = mutableListOf<Handler>()

    // GATT回调来自Binder线程，统一转到主线程处理
    private val mainHandler = Handler(Looper.getMainLooper())

    private var gatt: BluetoothGatt? = null
    private var commandCharacteristic: BluetoothGattCharacteristic? = null
    private var dataCharacteristic: BluetoothGattCharacteristic? = null

    // GATT同一时间只能进行一个操作：排队，等回调后再进行下一个
    private val gattOperations = ArrayDeque<() -> Boolean>()
    private var operationPending = false

    private var upgradeManager: UpgradeGaiaManager? = null
    private var rwcpEnabled = false
    private var rwcpClient = RWCPClient(this)

    override fun onBind(intent: Intent?): IBinder = binder

    fun addHandler(handler: Handler) {
        if (!handlers.contains(handler)) handlers.add(handler)
    }

    fun removeHandler(handler: Handler) {
        handlers.remove(handler)
    }

    private fun notifyHandlers(what: Int, arg1: Int = 0, obj: Any? = null) {
        handlers.forEach { it.obtainMessage(what, arg1, 0, obj).sendToTarget() }
    }

    /**
     * 连接BLE设备（GATT），连接结果通过回调处理
     */
    fun connectToDevice(address: String): Boolean {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.e(TAG, "蓝牙不可用，无法连接: $address")
            return false
        }
        return try {
            gatt?.close()
            gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback)
            Log.d(TAG, "开始连接GATT: $address")
            gatt != null
        } catch (e: Exception) {
            Log.e(TAG, "连接GATT异常: ${e.message}")
            false
        }
    }

    fun disconnectDevice() {
        Log.d(TAG, "断开GATT连接")
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        onLinkLost()
    }

    /**
     * 启用/关闭升级：创建或释放 UpgradeGaiaManager（BLE传输）
     */
    fun enableUpgrade(enabled: Boolean) {
        if (enabled) {
            if (upgradeManager == null) upgradeManager = UpgradeGaiaManager(this, 2)
        } else {
            if (upgradeManager?.isUpgrading() == true) upgradeManager?.abortUpgrade()
            upgradeManager = null
        }
    }

    /**
     * 启用/关闭RWCP：向设备请求，设备同意后（onRWCPEnabled）升级数据经RWCP发送
     */
    fun enableRWCP(enabled: Boolean) {
        upgradeManager?.setRWCPMode(enabled)
        if (!enabled) stopRWCP()
    }

    fun startUpgrade(file: File) {
        upgradeManager?.startUpgrade(file)
    }

    fun abortUpgrade() {
        upgradeManager?.abortUpgrade()
    }

    fun sendConfirmation(type: Int, accept: Boolean) {
        upgradeManager?.sendConfirmation(type, accept)
    }

    private fun stopRWCP() {
        if (rwcpEnabled) rwcpClient.cancelTransfer()
        rwcpEnabled = false
    }

    // ========== GATT ==========

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            mainHandler.post { onConnectionStateChanged(gatt, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            mainHandler.post { onServicesDiscovered(gatt) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            mainHandler.post {
                onOperationDone()
                // 应答特征的通知已开启：GAIA就绪
                if (descriptor.characteristic.uuid == GAIA_RESPONSE_UUID) onGaiaReady()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            mainHandler.post { onOperationDone() }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value.copyOf()
            mainHandler.post {
                when (characteristic.uuid) {
                    GAIA_RESPONSE_UUID -> upgradeManager?.onReceiveGAIAPacket(value)
                    GAIA_DATA_UUID -> rwcpClient.onReceiveRWCPSegment(value)
                }
            }
        }
    }

    private fun onConnectionStateChanged(gatt: BluetoothGatt, newState: Int) {
        if (gatt !== this.gatt) return
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.d(TAG, "GATT已连接，开始发现服务")
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            onLinkLost()
            if (upgradeManager?.isUpgrading() == true) {
                // 升级中设备重启，重新连接后继续
                Log.d(TAG, "升级中GATT断开，重新连接")
                gatt.connect()
            } else {
                Log.d(TAG, "GATT已断开")
                gatt.close()
                this.gatt = null
            }
        }
    }

    private fun onLinkLost() {
        gattOperations.clear()
        operationPending = false
        commandCharacteristic = null
        dataCharacteristic = null
        rwcpEnabled = false
        rwcpClient = RWCPClient(this)
    }

    private fun onServicesDiscovered(gatt: BluetoothGatt) {
        val service = gatt.getService(GAIA_SERVICE_UUID)
        val command = service?.getCharacteristic(GAIA_COMMAND_UUID)
        val response = service?.getCharacteristic(GAIA_RESPONSE_UUID)
        val data = service?.getCharacteristic(GAIA_DATA_UUID)
        if (command == null || response == null || data == null) {
            Log.e(TAG, "未找到GAIA服务或特征")
            return
        }
        commandCharacteristic = command
        dataCharacteristic = data.apply { writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE }
        enableNotification(gatt, data)
        enableNotification(gatt, response)
    }

    private fun onGaiaReady() {
        if (upgradeManager?.isUpgrading() == true) {
            Log.d(TAG, "设备重连，恢复升级")
            upgradeManager?.onGaiaReady()
        } else {
            Log.d(TAG, "GAIA特征已就绪")
            notifyHandlers(MESSAGE_GATT_READY)
        }
    }

    private fun enableNotification(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        queueOperation {
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }
    }

    private fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, bytes: ByteArray): Boolean {
        val gatt = gatt ?: return false
        queueOperation {
            characteristic.value = bytes
            gatt.writeCharacteristic(characteristic)
        }
        return true
    }

    private fun queueOperation(operation: () -> Boolean) {
        gattOperations.addLast(operation)
        nextOperation()
    }

    private fun onOperationDone() {
        operationPending = false
        nextOperation()
    }

    private fun nextOperation() {
        while (!operationPending) {
            val operation = gattOperations.removeFirstOrNull() ?: return
            operationPending = operation()
        }
    }

    // ========== GaiaManagerListener ==========

    override fun sendGAIAUpgradePacket(packet: ByteArray, isTransferringData: Boolean): Boolean {
        if (isTransferringData && rwcpEnabled) return rwcpClient.sendData(packet)
        val characteristic = commandCharacteristic ?: return false
        return writeCharacteristic(characteristic, packet)
    }

    override fun sendRWCPSegment(bytes: ByteArray): Boolean {
        val characteristic = dataCharacteristic ?: return false
        return writeCharacteristic(characteristic, bytes)
    }

    override fun onRWCPEnabled(enabled: Boolean) {
        Log.d(TAG, "RWCP状态: $enabled")
        if (enabled) rwcpEnabled = true else stopRWCP()
    }

    override fun onRWCPNotSupported() {
        Log.w(TAG, "RWCP不支持")
        rwcpEnabled = false
    }

    override fun onUploadProgress(percentage: Double) {
        notifyHandlers(MESSAGE_UPGRADE, UPGRADE_UPLOAD_PROGRESS, percentage)
    }

    override fun onResumePointChanged(point: Int) {
        notifyHandlers(MESSAGE_UPGRADE, UPGRADE_STEP, point)
    }

    override fun onUpgradeFinish() {
        notifyHandlers(MESSAGE_UPGRADE, UPGRADE_FINISHED)
    }

    override fun onUpgradeError(error: UpgradeError) {
        notifyHandlers(MESSAGE_UPGRADE, UPGRADE_ERROR, error)
    }

    override fun askConfirmation(type: Int) {
        notifyHandlers(MESSAGE_UPGRADE, UPGRADE_CONFIRMATION, type)
    }

    override fun onVMUpgradeDisconnected() {
        Log.d(TAG, "VM升级已断开")
    }
}
