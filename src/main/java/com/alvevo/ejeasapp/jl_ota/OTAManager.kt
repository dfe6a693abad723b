/*
 * Adapts the library's BluetoothOTAManager to a BLE link that JLOtaFuncManager owns. The device
 * and GATT are read from that shared state, and outgoing bytes go through its writeDataToDevice.
 * connectBluetoothDevice does nothing, so the link must be opened elsewhere. Callers push link
 * events in through onBleConnection, onBleDataNotification and onBleDataBlockChanged, which
 * translate them into the base class's handlers. The configuration is applied in init, before any
 * update can start.
 */
package com.alvevo.ejeasapp.jl_ota

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.util.Log
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import java.util.UUID

class OTAManager(context: Context) : BluetoothOTAManager(context) {
    init {
        // 开启设备认证
        val configure = BluetoothOTAConfigure.createDefault()
        configure.setUseAuthDevice(true)

        configure.setPriority(0) // 升级优先级
            .setUseAuthDevice(true) // 设备升级认证
            .setBleIntervalMs(500) // 蓝牙发送间隔
            .setTimeoutMs(3000) // 升级协议的超时时间
            .setMtu(500) // 升级MTU值
            .setNeedChangeMtu(false) // 是否需要改变MTU值
            .setUseReconnect(false) // 是否使用重连

        // Hands the configuration to the base class during construction.
        configure(configure)
    }

    override fun connectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
    }

    override fun getConnectedDevice(): BluetoothDevice? {
        return JLOtaFuncManager.bleDevice
    }

    override fun getConnectedBluetoothGatt(): BluetoothGatt {
        return JLOtaFuncManager.bleGatt
    }

    /**
     * The argument is ignored; the shared GATT is disconnected whatever device is passed.
     */
    override fun disconnectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        Log.d("[JL-OTAManager]", "[JL] [BleSDK]断开连接")
        JLOtaFuncManager.bleGatt.disconnect()
    }
    override fun sendDataToDevice(
        bluetoothDevice: BluetoothDevice?,
        bytes: ByteArray?
    ): Boolean {
        return JLOtaFuncManager.writeDataToDevice(bluetoothDevice, bytes)
    }

    /**
     * Converts the GATT state to the library's code before notifying the base class.
     */
    fun onBleConnection(device: BluetoothDevice?, status: Int) {
        Log.d("liuhong JL-OTAManager", "onBleConnection")
        val connectionStatus = changeConnectStatus(status)
        Log.d("[JL-OTAManager]", "[JL] [BleSDK]连接状态改变：$connectionStatus")
        onBtDeviceConnection(device, connectionStatus)
    }

    // 将 GATT 连接状态转换为 SDK 的连接状态
    private fun changeConnectStatus(status: Int): Int {
        // Only two states map to non-zero codes: STATE_CONNECTED gives 1 and STATE_CONNECTING
        // gives 3. Every other state, such as STATE_DISCONNECTED or STATE_DISCONNECTING, gives 0.
        var newStatus = 0
        when (status) {
            BluetoothGatt.STATE_CONNECTING -> newStatus = 3
            BluetoothGatt.STATE_CONNECTED -> newStatus = 1
        }
        return newStatus
    }

    override fun errorEventCallback(error: BaseError?) {
        if (error != null) {
            Log.e("BleSDK", "ota 失败，ERROR：${error.message}")
        }
    }

    // 设备回调数据
    fun onBleDataNotification(device: BluetoothDevice?, data: ByteArray?) {
        if (data == null) {
            return
        }
        // 开头存在使用的命令
        val prefixData = byteArrayOf(
            0xFE.toByte(), 0xDC.toByte(),
            0xBA.toByte(), 0x80.toByte(),
            0xC2.toByte(), 0x00.toByte(),
            0x13.toByte()
        )
        // Packets shorter than seven bytes are always forwarded. A longer packet whose first seven
        // bytes equal prefixData is dropped and never reaches onReceiveDeviceData.
        if (data.size < 7 || !data.copyOfRange(0, 7).contentEquals(prefixData)) {
            onReceiveDeviceData(device, data)
        }
    }

    // MTU协商回调
    fun onBleDataBlockChanged(device: BluetoothDevice?, block: Int?, status: Int?) {
        // Nothing is forwarded unless both values are present, and the shared GATT is used rather
        // than the device argument.
        if (block != null && status != null) {
            onMtuChanged(getConnectedBluetoothGatt(), block, status)
        }
    }

    fun wakeupSendThread(gatt: BluetoothGatt, serviceUUID: UUID, characteristicUUID: UUID, status: Int, data: ByteArray) {
        // Nothing happens unless a device is recorded and the shared send thread exists.
        if (JLOtaFuncManager.bleDevice != null) {
            val task = SendBleDataThread.BleSendTask(gatt, serviceUUID, characteristicUUID, data, null)
            task.status = status
            JLOtaFuncManager.sendDataThread?.let {
                if (gatt == task.bleGatt) {
                    it.wakeupSendThread(task)
                }
            }
        }
    }

    override fun release() {
        super.release()
    }
}
