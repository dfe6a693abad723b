/*
 * Connects a Flutter BLE plugin's events to a JieLi OTA SDK manager so firmware can be sent over
 * an existing GATT connection. The EventBus subscriber stores the GATT and device from connection
 * events, and once initOTAManager has run it also passes connection, MTU, notification and
 * write-complete events to otaManager. Outgoing SDK packets go through writeDataToDevice into a
 * SendBleDataThread queue, whose IBleOp calls writeDataToDeviceByBle. Call updateContext first,
 * then wait for a connection event, then call initOTAManager, then startOTA; destroy undoes the
 * manager and thread.
 */
package com.alvevo.ejeasapp.jl_ota

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.alvevo.ejeasapp.jl_ota.interfaces.IBleOp
import com.alvevo.ejeasapp.jl_ota.interfaces.OnThreadStateListener
import com.alvevo.ejeasapp.jl_ota.interfaces.OnWriteDataCallback
import com.alvevo.ejeasapp.tool.AppUtil
import com.alvevo.ejeasapp.tool.BluetoothUtils
import com.jieli.jl_bt_ota.constant.BluetoothConstant
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import com.lib.flutter_blue_plus.XBleEventBus
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object JLOtaFuncManager {

    /**
     * Set only by updateContext; OTAManager creation and the permission check in
     * writeDataToDeviceByBle both read it, so it must be set before either runs.
     */
    private lateinit var context: Activity
    var otaFilePathStr: String = ""
    internal lateinit var otaManager: OTAManager
    lateinit var bleGatt: BluetoothGatt
    lateinit var bleDevice: BluetoothDevice
    var sendDataThread: SendBleDataThread? = null
    /**
     * Starts at 122 and is overwritten by each mtuChanged event that carries a value; the send
     * thread reads it live through IBleOp.bleMtu.
     */
    var mtuInt: Int = 20 + 3 + 99
    /**
     * This service and characteristic pair is the target of every write queued by
     * writeDataToDevice.
     */
    val BLE_UUID_SERVICE = BluetoothConstant.UUID_SERVICE
    val BLE_UUID_WRITE = BluetoothConstant.UUID_WRITE

    // 标记 OTAManager 初始化状态
    private var isOtaManagerReady = false

    // 监听连接事件
    private val bluetoothOTACallback = object : BtEventCallback() {
        override fun onConnection(device: BluetoothDevice, status: Int) {
            // 1 = connected
            if (status == 1) {
                Log.d("JL-OTAManager", "[JL] [BleSDK] 事件监听器注册成功")
                // While an upgrade is running, a reconnect does not start a new mandatory-update
                // query.
                if (otaManager.isOTA) return
                otaManager.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
                    override fun onSuccess(deviceInfo: TargetInfoResponse) {}
                    override fun onError(baseError: BaseError) {}
                })
            } else {
                Log.e("BleSDK", "事件监听器注册失败，也可能是蓝牙连接断开了")
            }
        }
    }

    /**
     * Registration happens on first access to the object and destroy never undoes it, so
     * connection events keep updating bleGatt and bleDevice even after teardown.
     */
    init {
        EventBus.getDefault().register(this)
    }

    fun updateContext(c: Activity) {
        context = c
    }

    /**
     * Only logs; it neither throws nor sets a fallback context.
     */
    fun checkContext() {
        if (!::context.isInitialized) {

            Log.d("JLOtaFuncManager", "Context 尚未初始化")
        }
    }

    fun initOTAManager() {
        // 检查是否已获取到蓝牙连接对象
        if (!::bleGatt.isInitialized || !::bleDevice.isInitialized) {
            Log.e("JL-OTAManager", "[JL] [BleSDK] bleGatt 或 bleDevice 未初始化，请确保 BLE 已连接")
            return
        }

        // 清理旧的发送线程
        try {
            // Stopping and dropping the old thread means the next write builds a fresh one through
            // startSendDataThread.
            sendDataThread?.stopThread()
            sendDataThread = null
            Log.d("JL-OTAManager", "[JL] [BleSDK] 清理旧的发送线程")
        } catch (e: Exception) {
            Log.e("JL-OTAManager", "[JL] [BleSDK] 清理发送线程失败: ${e.message}")
        }

        // Each call creates a new manager, and the callback is registered on that new instance.
        otaManager = OTAManager(context)
        Log.d("JL-OTAManager", "[JL] [BleSDK] 初始化OTAManager")
        otaManager.registerBluetoothCallback(bluetoothOTACallback)
        Log.d("JL-OTAManager", "[JL] [BleSDK] 注册事件监听器")

        // 通知 OTAManager 设备已连接
        otaManager.onBtDeviceConnection(bleDevice, 1)
        // With the default mtuInt of 122, the SDK is told 125 here.
        otaManager.onMtuChanged(bleGatt, mtuInt + 3, 0)

        // Set only after connection and MTU have been reported, so the event handler forwards
        // nothing to a manager that has not been told it is connected.
        isOtaManagerReady = true // 标记已初始化
        Log.d("JL-OTAManager", "[JL] [BleSDK] OTAManager 已准备好")
    }

    /**
     * initOTAManager must already have run, because otaManager is lateinit and only bleDevice is
     * checked here.
     */
    fun startOTA(filePath: String, callback: OTAProgressCallback) {
        if (!::bleDevice.isInitialized) {
            Log.e("BleSDK", "bleDevice 未初始化，OTA 过程无法继续")
            callback.onFailure("bleDevice 未初始化")
            return
        }

        otaFilePathStr = filePath
         Log.d("JL-OTAManager", "[JL] [BleSDK] startOTA")
        // The firmware path has to be on the option before startOTA, since the SDK reads the file
        // from there.
        otaManager.getBluetoothOption().setFirmwareFilePath(otaFilePathStr)
        otaManager.startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {
                Log.d("JL-OTAManager", "[JL] [BleSDK] 开始OTA，文件路径：$otaFilePathStr")
            }

            // The type argument is only logged; the caller gets the raw progress float.
            override fun onProgress(type: Int, progress: Float) {
                Log.d("JL-OTAManager", "[JL] [BleSDK] type:$type" + "   OTA进度：$progress")
                callback.onProgress(progress)
            }

            // A stop is reported to the caller as success; cancel and error both go to onFailure.
            override fun onStopOTA() {
                Log.d("JL-OTAManager", "[JL] [BleSDK] OTA完成")
                callback.onSuccess()
            }

            override fun onCancelOTA() {
                callback.onFailure("OTA升级被取消")
            }

            override fun onError(error: BaseError) {
                Log.d("JL-OTAManager", "[JL] [BleSDK] OTA错误。ERROR:$error")
                callback.onFailure(error.message.toString())
            }

            override fun onNeedReconnect(addr: String, isNewReconnectWay: Boolean) {
                otaManager.bluetoothOption.isUseReconnect
            }
        })
    }

    // 透過 BLE 傳送資料
    fun writeDataToDevice(bluetoothDevice: BluetoothDevice?, byteArray: ByteArray?): Boolean {
        // Rejects a null device and null or empty data before any thread is started.
        if (bluetoothDevice == null || byteArray == null || byteArray.isEmpty()) {
            return false
        }

        val writeDataCallback = object : OnWriteDataCallback {
            override fun onBleResult(
                device: BluetoothDevice?, serviceUUID: UUID?, characteristicUUID: UUID?, result: Boolean, data: ByteArray?
            ) {}
        }

        // Makes sure a running thread exists, so sendDataThread is non-null when the task is
        // queued.
        startSendDataThread()
        val isQueued = sendDataThread?.addSendTask(bleGatt, BLE_UUID_SERVICE, BLE_UUID_WRITE, byteArray, writeDataCallback)
        if (!isQueued!!) {
            writeDataCallback.onBleResult(bluetoothDevice, BLE_UUID_SERVICE, BLE_UUID_WRITE, false, byteArray)
        }
        return isQueued
    }

    private fun startSendDataThread() {
        // A running thread is reused; a stopped or missing one is replaced.
        if (sendDataThread != null && sendDataThread!!.isRunning()) return

        val op = object : IBleOp {
            // A getter rather than a stored value, so MTU changes after the thread starts still
            // reach it.
            override val bleMtu: Int
                get() = mtuInt

            @SuppressLint("MissingPermission")
            override fun writeDataByBle(
                gatt: BluetoothGatt?, serviceUUID: UUID?, characteristicUUID: UUID?, data: ByteArray?
            ): Boolean {
                Log.d("[JL-OTAManager]", "[JL] [BleSDK] [TX] " + BluetoothUtils.byte2HexStr(data ?: byteArrayOf(), data?.size ?: 0))
                return writeDataToDeviceByBle(gatt, serviceUUID, characteristicUUID, data)
            }
        }

        sendDataThread = SendBleDataThread(op, object : OnThreadStateListener {
            override fun onStart(threadId: Long, threadName: String?) {}
            override fun onEnd(threadId: Long, threadName: String?) {}
        })
        // Started right after creation, so addSendTask can hand it work.
        sendDataThread!!.start()
    }

    @SuppressLint("MissingPermission")
    fun writeDataToDeviceByBle(
        gatt: BluetoothGatt?, serviceUUID: UUID?, characteristicUUID: UUID?, data: ByteArray?
    ): Boolean {
        // Every invalid input, and a missing connect permission, gives false without touching the
        // GATT.
        if (gatt == null || serviceUUID == null
            || characteristicUUID == null || data == null
            || data.isEmpty() || !AppUtil.checkHasConnectPermission(context)) {
            Log.e("BleSDK", "writeDataByBle : param is invalid.")
            return false
        }

        val service = gatt.getService(serviceUUID)
        if (service == null) {
            Log.e("BleSDK", "writeDataByBle : service is null.")
            return false
        }

        val characteristic = service.getCharacteristic(characteristicUUID)
        if (characteristic == null) {
            Log.e("BleSDK", "writeDataByBle : characteristic is null")
            return false
        }

        // Returns whether Android accepted the write request; completion arrives later as a
        // writeSuccess event. An exception also gives false.
        return try {
            characteristic.value = data
            gatt.writeCharacteristic(characteristic)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @SuppressLint("MissingPermission")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onXBleEventBus(event: XBleEventBus) {
        // Runs on the main thread. Before initOTAManager, connection events only store gatt and
        // device, and MTU events only update mtuInt.
        when (event.key) {
            "connectSuccess_XKey" -> {
                bleGatt = event.gatt!!
                bleDevice = event.bleDevice!!
                // A missing status is passed to the SDK as 0.
                val status = event.connectNewStatus ?: 0
                Log.d("jdoe [JL-OTAManager]","[JL] [BleSDK]连接成功， "+bleDevice.name)
                Log.d("jdoe JL-OTAManager","isOtaManagerReady = $isOtaManagerReady" )
                if (isOtaManagerReady) {
                    Log.d("jdoe JL-OTAManager", "通知 OTAManager 连接成功")
                    otaManager.onBleConnection(bleDevice, status)
                }
            }

            "connectState_XKey" -> {
                Log.d("jdoe connectState_XKey","isOtaManagerReady = $isOtaManagerReady" )
                bleGatt = event.gatt!!
                bleDevice = event.bleDevice!!
                val status = event.connectNewStatus ?: 0
                if (isOtaManagerReady) {
                    otaManager.onBleConnection(event.bleDevice!!, status)
                }
            }
            "mtuChanged_XKey" -> {
                // A null mtu keeps the previous value, for example 122, while the SDK still
                // receives the raw null.
                mtuInt = event.mtu ?: mtuInt
                if (isOtaManagerReady) {
                    otaManager.onBleDataBlockChanged(event.bleDevice, event.mtu, event.mtuStatus)
                }
            }
            "rxData_XKey" ->                 if (isOtaManagerReady) {
                otaManager.onBleDataNotification(event.bleDevice, event.data)
            }

            "writeSuccess_XKey" -> if (isOtaManagerReady) {

                // 获取事件对象
                val characteristic: BluetoothGattCharacteristic = event.characteristic!!
                val characteristicUUID = characteristic.uuid
                val serviceUUID = characteristic.getService().uuid
                val data: ByteArray = characteristic.value
                val gatt = event.gatt!!
                // The written bytes and status go back to the SDK so its send thread can continue
                // after this write finishes.
                val status = event.writeDataStatus!!
                otaManager.wakeupSendThread(gatt, serviceUUID, characteristicUUID, status, data)
            }
        }
    }

    /// ⚠️ 清理所有资源
    fun destroy() {
        // Cleared first, so events that arrive during teardown are not sent to a manager that is
        // being released.
        isOtaManagerReady = false
        Log.d("JL-OTAManager", "[JL] [BleSDK] 标记 OTAManager 未准备好")

        // 清理发送线程
        try {
            sendDataThread?.stopThread()
            sendDataThread = null
            Log.d("JL-OTAManager", "[JL] [BleSDK] 停止发送线程")
        } catch (e: Exception) {
            Log.e("JL-OTAManager", "[JL] [BleSDK] 停止发送线程失败: ${e.message}")
        }

        // 释放 OTA 管理器
        if (::otaManager.isInitialized) {
            otaManager.unregisterBluetoothCallback(bluetoothOTACallback)
            otaManager.release()
        }
        Log.d("JL-OTAManager", "[JL] [BleSDK] destroy 完成")
    }
}
