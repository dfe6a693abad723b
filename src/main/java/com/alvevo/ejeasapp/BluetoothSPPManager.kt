/*
 * Keeps one Bluetooth serial (RFCOMM) link for a Flutter app. Discovery results and headset lists
 * go back over a MethodChannel, and bytes read from the socket go out through an EventChannel
 * sink. initialize must run first: it stores the activity and channel, registers the discovery
 * receiver and requests the A2DP proxy that connect and connectA2dp later call through reflection;
 * cleanup releases the receiver and the proxy. connect opens the socket on a background thread and
 * starts listenForData, whose reader thread passes each read to handleReceivedData. With GAIA
 * processing on, a read is split into 0xBB-delimited segments for Flutter and 0xFF-framed packets
 * for the GAIA listener, and a cut-off frame is carried into the next read. All state sits in this
 * singleton's fields and is shared by the main thread, the connect and reader threads and the scan
 * Timer thread.
 */
package com.alvevo.ejeasapp

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * A single process-wide instance, so every caller shares the one socket, the sinks and the scan
 * state below.
 */
object BluetoothSPPManager {
    /**
     * Read once when the object is first used; it is null on hardware without Bluetooth, which is
     * why the callers test it for null before use.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set by connect and closed by disconnect. disconnect leaves the references in place, so
     * isConnected also checks connectedDevice, which disconnect clears.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Set while Flutter listens on the event channel. Every post below uses ?., so data read while
     * no one listens is dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Parsed at each connect and passed to createRfcommSocketToServiceRecord.
     */
    private const val SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB"
    /**
     * Set to true by the reader thread when a read fails; nothing in this object sets it back to
     * false.
     */
    var isResult = false
    private var activity: WeakReference<Activity>? = null
    private var methodChannel: MethodChannel? = null
    /**
     * Guards startScanning and stopScanning; the scan Timer clears it through stopScanning after
     * 5000 ms.
     */
    private var isScanning = false
    private var scanTimer: Timer? = null
    /**
     * Assigned only after the socket connects and both streams are taken, so isConnected turns
     * true only for a fully opened link.
     */
    private var connectedDevice: BluetoothDevice? = null  // 当前连接的设备
    /**
     * Filled asynchronously by the listener set up in initialize, so it stays null for a short
     * while after initialize and again after cleanup; the A2DP steps check for that.
     */
    private var bluetoothA2dp: BluetoothA2dp? = null  // Bluetooth A2DP实例

    // OTA升级期间统一消息处理标志
    private var isGaiaProcessingEnabled = false

    // GAIA数据监听器（供高通OTA管理器注册）
    private var gaiaDataListener: ((ByteArray) -> Unit)? = null

    // 设备重启检测监听器（供高通OTA管理器注册）
    private var deviceRebootListener: (() -> Unit)? = null

    // 上次读取末尾未收完的GAIA包，拼在下次读取的数据前面
    private var gaiaCarry = ByteArray(0)

    // 蓝牙设备发现广播接收器
    private val discoveryReceiver = object : BroadcastReceiver() {
        // With no handler given at registration, this runs on the main thread, the same thread the
        // MethodChannel call needs.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // 获取设备信息
                    val device: BluetoothDevice? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // API 33 adds the typed getParcelableExtra; older levels use the
                            // untyped one.
                            intent?.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }

                    // 将设备信息传回 Flutter
                    device?.let {
                        val deviceName = nameWithDevice(it)
                        // Devices with an empty name are not reported. That includes every device
                        // when scan or connect permission is missing on API 31+.
                        if (deviceName.isNotEmpty()) {
                            val deviceAddress = it.address
                            // Every discovery report carries isPairing 0.
                            methodChannel?.invokeMethod(
                                "sppDeviceFound",
                                mapOf(
                                    "name" to deviceName,
                                    "address" to deviceAddress,
                                    "isPairing" to 0
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Must be called before scanning or connecting: checkPermissions, nameWithDevice and the
     * bonding receiver all depend on the stored activity, and they fail or return empty while it
     * is missing.
     */
    fun initialize(activity: Activity, methodChannel: MethodChannel) {
        this.activity = WeakReference(activity)
        this.methodChannel = methodChannel

        // 注册广播接收器
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // Bound to this activity; cleanup unregisters it through the same weak reference, so it is
        // only removed while the activity is still reachable.
        activity.registerReceiver(discoveryReceiver, filter)

        // Bluetooth A2DP 服务监听器
        val a2dpServiceListener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                if (profile == BluetoothProfile.A2DP) {
                    // The safe cast leaves the field null if the proxy is not a BluetoothA2dp.
                    bluetoothA2dp = proxy as? BluetoothA2dp
                    Log.d("SPPManager", "A2DP profile service connected")
                }
            }

            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.A2DP) {
                    bluetoothA2dp = null
                    Log.d("SPPManager", "A2DP profile service disconnected")
                }
            }
        }

        // 获取 Bluetooth A2DP 服务
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter?.getProfileProxy(activity, a2dpServiceListener, BluetoothProfile.A2DP)

        // Logged when the request is sent; the proxy itself arrives later through
        // onServiceConnected.
        Log.d("SPPManager", "A2DP服务已绑定")
    }

    /*
    * 获取已绑定的蓝牙设备列表
    * */
    fun getBondedDevices(callback: (List<Map<String, String>>) -> Unit) {
        // The list comes from devices connected on the headset profile, through
        // getConnectedHeadsets, not from the adapter's bonded set. Each entry holds name and
        // address, and devices with an empty name are left out. The callback may run at once or
        // later on the main thread.
        val bondedDevices = mutableListOf<Map<String, String>>()
        // On API 31+ a missing activity or BLUETOOTH_SCAN permission ends the call at once with an
        // empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val activity = activity?.get() ?: run {
                callback(bondedDevices);
                return
            }
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                callback(bondedDevices);
                return
            }
        }

        // If the activity is gone, this block is skipped and the empty list is delivered at the
        // end.
        this.activity?.get()?.let {
            getConnectedHeadsets(it) {
                // In this lambda, it is the device list, which hides the activity it of the outer
                // let.
                it.forEach { device ->
                    val deviceName = nameWithDevice(device)
                    if (deviceName.isNotEmpty()) {
                        val deviceAddress = device.address
                        bondedDevices.add(mapOf("name" to deviceName, "address" to deviceAddress))
                    }
                }
                callback(bondedDevices)
            }
            // Returns here so the final empty-list callback does not run as well as the
            // asynchronous one.
            return
        }
        callback(bondedDevices)
    }

    /**
     * Asks for a HEADSET profile proxy, reads its connected devices, closes it and reports the
     * list. The callback runs exactly once per request: synchronously when the adapter is missing
     * or off, otherwise from the service listener.
     */
    private fun getConnectedHeadsets(context: Context, callback: (List<BluetoothDevice>) -> Unit) {
        val connectedDevices = mutableListOf<BluetoothDevice>()
        // Each request has its own flag, so overlapping requests each get their callback.
        var connectedHeadsetsCallbackExecuted = false

        // With no adapter, or Bluetooth switched off, the empty list is returned synchronously,
        // with no proxy request.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            callback(connectedDevices)
            return
        }

        val profileListener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                // The listener is registered only for HEADSET, so the proxy is treated as a
                // BluetoothHeadset.
                val headsetProfile = proxy as BluetoothHeadset
                val connectedHeadsets = headsetProfile.connectedDevices

                // 释放代理，避免内存泄漏
                bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile)

                // 确保回调只执行一次
                if (!connectedHeadsetsCallbackExecuted) {
                    connectedHeadsetsCallbackExecuted = true
                    callback(connectedHeadsets)
                }
            }

            // If the service drops before onServiceConnected ran, the caller still gets exactly
            // one reply, an empty list.
            override fun onServiceDisconnected(profile: Int) {
                // Bluetooth profile连接断开时的处理
                if (!connectedHeadsetsCallbackExecuted) {
                    connectedHeadsetsCallbackExecuted = true
                    callback(emptyList())
                }
            }
        }

        // 获取耳机设备的代理
        bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET)
    }

    /**
     * 开始扫描蓝牙设备
     */
    fun startScanning() {
        // A scan already in progress is never restarted or extended; the first scan's 5000 ms
        // timer still ends it.
        if (isScanning) {
            Log.d("BluetoothSPPManager", "Scanning already in progress")
            return
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Log.e("BluetoothSPPManager", "Bluetooth is not enabled or not supported")
            return
        }

        // requestPermissions only shows the system prompt and does not wait, so after a grant the
        // scan must be started again.
        if (!checkPermissions()) {
            // 没有权限，请求权限
            requestPermissions();
            Log.e("BluetoothSPPManager", "Required permissions are not granted")
            return
        }

        // 获取已配对设备和已连接设备
        getBondedDevices {
        }
        // Returns without setting isScanning if the activity has gone or BLUETOOTH_SCAN is
        // missing, so a later call can try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val activity = activity?.get() ?: return;
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        // The return value is not checked, and isScanning is set either way. Found devices arrive
        // through discoveryReceiver.
        bluetoothAdapter.startDiscovery()
        // After 5000 ms the timer calls stopScanning on the Timer's own thread.
        startScanTimer() // 启动计时器

        isScanning = true
        Log.d("BluetoothSPPManager", "Bluetooth scanning started")
    }

    /**
     * 停止扫描蓝牙设备
     */
    fun stopScanning() {
        // If the permission checks below fail, it returns with isScanning still true, so
        // startScanning keeps refusing until a stop gets through.
        if (!isScanning) {
            Log.d("BluetoothSPPManager", "No scanning in progress to stop")
            return
        }

        if (!checkPermissions()) {
            // 没有权限，请求权限
            requestPermissions();
            Log.e("BluetoothSPPManager", "Required permissions are not granted")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val activity = activity?.get() ?: return;
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        bluetoothAdapter?.cancelDiscovery()
        // When the timer itself triggered this stop, cancelling it only prevents further runs of
        // that Timer.
        stopScanTimer() // 停止计时器

        isScanning = false
        Log.d("BluetoothSPPManager", "Bluetooth scanning stopped")
    }

    /**
     * The lock is this object, so two connect calls do their setup one after the other.
     */
    @Synchronized
    fun connect(deviceAddress: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // Discovery is cancelled first because a running discovery competes with an RFCOMM
        // connection.
        stopScanning()

        // An address that is not valid makes getRemoteDevice throw IllegalArgumentException. This
        // line sits outside the try, so that exception goes to the caller, not to onError.
        val device = bluetoothAdapter?.getRemoteDevice(deviceAddress)
        // When getRemoteDevice yields null, neither onSuccess nor onError is called.
        if (device != null) {
            try {
                // Greater than R is the same test as at least S (API 31) used elsewhere.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    // On this path onError runs synchronously on the caller's thread, and no
                    // socket is created.
                    val activity = activity?.get() ?: return onError("Activity not found")
                    if (ActivityCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return onError("Missing BLUETOOTH_SCAN permission")
                    }
                }
                // Only creates the socket; the blocking connect happens on the thread below, which
                // reads this field.
                bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID))
                // @Synchronized covers only the setup above. The blocking connect runs on this new
                // thread; onSuccess and onError are posted to the main thread, where Flutter takes replies.
                Thread {
                    try {
                        // Blocks until the link is up or fails; a failure throws IOException,
                        // which leads to disconnect and onError.
                        bluetoothSocket?.connect()
                        inputStream = bluetoothSocket?.inputStream
                        outputStream = bluetoothSocket?.outputStream
                        connectedDevice = device

                        // Starts the reader thread, which reads the inputStream field just
                        // assigned.
                        listenForData() // 监听数据
                        // 连接成功后，使用反射方法调用 A2DP connect()

                        val delayMillis = 2000L
                        // Two seconds after the link comes up, the A2DP connect is tried on the
                        // main thread. The proxy and device are read when it fires, so a
                        // disconnect in between (connectedDevice null) skips it.
                        Handler(Looper.getMainLooper()).postDelayed({
                            try {
                                val proxy = bluetoothA2dp
                                val btDevice = connectedDevice

                                if (proxy == null || btDevice == null) {
                                    Log.w("SPPManager", "A2DP proxy or device is null, skip connect.")
                                    return@postDelayed
                                }

                                // connect is looked up by name at run time. A failed lookup or
                                // call is caught as Throwable and only logged, so it never affects
                                // the SPP link or onSuccess.
                                val connectMethod = BluetoothA2dp::class.java.getMethod(
                                    "connect",
                                    BluetoothDevice::class.java
                                )
                                connectMethod.isAccessible = true

                                val result = connectMethod.invoke(proxy, btDevice) as Boolean
                                Log.d("SPPManager", "connect X-A2DP连接结果：$result")

                            } catch (e: Throwable) {
                                Log.e("SPPManager", "Error invoking A2DP connect via reflection", e)
                            }
                        }, delayMillis)
                        // onSuccess is posted right after listening starts, before the delayed
                        // A2DP attempt, so Flutter gets success whatever A2DP does.
                        Handler(Looper.getMainLooper()).post { onSuccess() }
                    } catch (e: IOException) {
                        Log.e("SPPManager", "连接失败: ${e.message}")
                        // Closes the half-opened socket and clears connectedDevice before the
                        // error is reported on the main thread.
                        disconnect()
                        Handler(Looper.getMainLooper()).post { onError(e.message ?: "连接失败") }
                    }
                }.start()
            } catch (e: Exception) {
                // Also a SecurityException: on API 31+ the socket needs BLUETOOTH_CONNECT.
                Log.e("SPPManager", "连接失败: ${e.message}")
                // This catch covers synchronous setup failures, so onError runs on the caller's
                // thread.
                disconnect()
                onError(e.message ?: "连接失败")
            }
        }
    }

    /**
     * Bonds first if needed, then hands off to connectA2dpInternal. When already bonded, the A2DP
     * attempt follows at once; otherwise it waits for the bond broadcast.
     */
    fun connectA2dp(deviceAddress: String) {
        Log.d("SPPManager", "connectA2dp-1210")

        val device = bluetoothAdapter?.getRemoteDevice(deviceAddress)
        if (device == null) {
            Log.e("SPPManager", "Device is null!")
            return
        }

        val context = activity?.get()
        // If the activity is gone, the permission check is skipped and the method carries on.
        if (context != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e("SPPManager", "Missing BLUETOOTH_CONNECT permission.")
            return
        }

        Log.d("SPPManager", "Name: ${device.name ?: "Unknown"}, Address: ${device.address}")
        Log.d("SPPManager", "Bond State: ${device.bondState}")
        Log.d("SPPManager", "Type: ${device.type}")

        Log.d("SPPManager", "开始X-A2DP连接!!")

        // 检查设备是否已配对
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            Log.d("SPPManager", "Device not bonded, attempting to bond.")
            try {
                // 使用反射调用 createBond 方法
                val createBond = BluetoothDevice::class.java.getMethod("createBond")
                val result = createBond.invoke(device) as Boolean
                Log.d("SPPManager", "Bonding result: $result")

                // 注册广播接收器监听配对状态
                val bondStateReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent) {
                        val action = intent.action
                        // Only this device's bonding counts.
                        @Suppress("DEPRECATION")
                        if (intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address != device.address) return
                        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                            val bondState = intent.getIntExtra(
                                BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.BOND_NONE
                            )
                            if (bondState == BluetoothDevice.BOND_BONDED) {
                                Log.d("SPPManager", "Device is now bonded.")
                                // This receiver stays registered until the bonding ends, bonded or
                                // not, and then unregisters itself.
                                connectA2dpInternal(device)
                                context?.unregisterReceiver(this)
                            } else if (bondState == BluetoothDevice.BOND_NONE) {
                                // 配对失败或被取消
                                context?.unregisterReceiver(this)
                            }
                        }
                    }
                }
                // With no activity the receiver is never registered, so the bond finishing will
                // not trigger the A2DP connect.
                this.activity?.get()?.let {
                    val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    it.registerReceiver(bondStateReceiver, filter)
                }

            } catch (e: Exception) {
                Log.e("SPPManager", "Error during bonding process", e)
            }
        } else {
            Log.d("SPPManager", "Device is already bonded.")
            // 已配对，直接尝试连接
            connectA2dpInternal(device)
        }
    }

    /**
     * Waits 1000 ms on the main thread, then calls the A2DP proxy's connect through reflection. If
     * bluetoothA2dp is still null, Method.invoke throws NullPointerException, which is caught and
     * logged. The result is only logged and never reported to Flutter.
     */
    private fun connectA2dpInternal(device: BluetoothDevice) {
        val delayMillis = 1000L

        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val connectMethod = BluetoothA2dp::class.java.getMethod("connect", BluetoothDevice::class.java)
                connectMethod.isAccessible = true

                val result = connectMethod.invoke(bluetoothA2dp, device)
                Log.d("SPPManager", "connectA2dp X-A2DP连接结果：$result")

            } catch (e: Exception) {
                Log.e("SPPManager", "Error invoking connect method", e)
            }
        }, delayMillis)
    }

    /**
     * 断开与远程设备的连接
     */
    fun disconnect() {
        // Closes in stream, then out stream, then socket. An IOException from any close skips the
        // remaining steps, including clearing connectedDevice. Closing the socket makes the reader
        // thread's blocking read fail, which sends "spp disconnected" to Flutter.
        try {
            inputStream?.close()
            outputStream?.close()
            bluetoothSocket?.close()
            connectedDevice = null
        } catch (e: IOException) {
            Log.e("SPPManager", "断开连接失败: ${e.message}")
        }
    }

    /**
     * 解除与蓝牙设备的配对关系
     * @param deviceAddress 要解除配对的设备地址
     * @param onSuccess 成功回调
     * @param onError 错误回调
     */
    fun removeBond(
        deviceAddress: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // getRemoteDevice gives null only when there is no adapter, which leads to the "device not
        // found" error below.
        val device = bluetoothAdapter?.getRemoteDevice(deviceAddress)
        device?.let {
            try {
                // 检查权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Permission problems are thrown so that the single catch below turns them
                    // into onError.
                    val context = activity?.get() ?: throw Exception("Activity not found")
                    if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        throw Exception("Missing BLUETOOTH_CONNECT permission")
                    }
                }

                // 使用反射调用removeBond方法
                val removeBondMethod = it.javaClass.getMethod("removeBond")
                // removeBond is called by name through reflection; onSuccess follows a true return
                // without waiting for a bond-state broadcast. Both callbacks run on the caller's
                // thread.
                val result = removeBondMethod.invoke(it) as Boolean

                if (result) onSuccess() else onError("解除配对失败")
            } catch (e: Exception) {
                Log.e("SPPManager", "解除配对失败: ${e.message}")
                onError(e.message ?: "解除配对失败")
            }
        } ?: onError("设备未找到")
    }

    /**
     * 发送数据到连接的设备
     * @param data 要发送的数据
     */
    fun sendData(data: ByteArray) {
        // Writes on the caller's thread with no flush. With no stream, nothing is sent and nothing
        // is reported, and write errors are only logged.
        try {
            outputStream?.write(data)
        } catch (e: IOException) {
            Log.e("SPPManager", "发送数据失败: ${e.message}")
        }
    }

    /**
     * 设置事件通道，用于将接收到的数据传递给 Flutter 端
     * @param eventChannel EventChannel 实例，用于传递数据
     */
    fun setupEventChannel(eventChannel: EventChannel) {
        // Replaces any earlier handler, and only the latest sink receives data.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    /**
     * 监听连接设备发送的数据
     * 数据经 EventChannel 传给 Flutter：字节数组，断开时发送字符串 "spp disconnected"
     */
    private fun listenForData() {
        // The handler posts to the main thread, where the event sink must be called.
        val handler = Handler(Looper.getMainLooper())
        val buffer = ByteArray(1024)
        var bytesRead: Int
        Thread {
            // The loop ends when the thread is interrupted after a failed read, or when
            // inputStream is null.
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // 检查 inputStream 是否为 null，为 null 时结束监听
                    val stream = inputStream
                    if (stream != null) {
                        // 读取数据
                        bytesRead = stream.read(buffer) // 这里使用本地的 stream

                        // Reads of 0 or -1 bytes forward nothing. The bytes are copied before use
                        // because the buffer is reused on the next read while a posted task may
                        // still be pending.
                        if (bytesRead > 0) {
                            // 提取数据
                            val data = buffer.copyOf(bytesRead)

                            // In GAIA mode the read is handled on this reader thread, so the GAIA
                            // listener and gaiaCarry run here. In normal mode it is posted to the
                            // main thread.
                            if (isGaiaProcessingEnabled) {
                                // GAIA消息处理模式：高速直接处理
                                handleReceivedData(data)
                            } else {
                                // 普通数据传输模式：转发给Flutter
                                handler.post {
                                    handleReceivedData(data)
                                }
                            }
                        }
                    } else {
                        break
                    }
                } catch (e: IOException) {
                    // Flutter receives the string "spp disconnected" on the same sink that carries
                    // byte arrays, so the listener must handle both types.
                    isResult = true
                    handler.post {
                        eventSink?.success("spp disconnected")
                    }
                    Log.e("SPPManager", "ERROR:数据监听失败: ${e.message}")
                    Thread.currentThread().interrupt()  // 异常时退出循环
                }
            }
        }.start()
    }

    /**
     * 处理接收到的数据（统一处理所有SPP数据）
     * 根据当前状态分发数据：
     * - GAIA模式：BB协议 -> Flutter，GAIA数据 -> GAIA监听器
     * - 普通模式：所有数据 -> Flutter
     */
    private fun handleReceivedData(data: ByteArray) {
        // Every read is logged in hex, once per call.
        Log.d("SPPManager", "收到原始数据: ${data.joinToString(" ") { "%02X".format(it) }}")

        // The flag is read when this runs, not when the read happened, so a read posted to the
        // main thread before GAIA mode was enabled is split as GAIA data. Any carried partial
        // frame is put before the new bytes.
        if (isGaiaProcessingEnabled) {
            // GAIA消息处理模式：混合数据处理
            val (bbData, gaiaData) = separateBBAndGaiaPackets(gaiaCarry + data)

            // 处理BB协议数据（心跳包、电量上报等）
            if (bbData != null && bbData.isNotEmpty()) {
                // Every read that holds a BB segment triggers the reboot listener on the calling
                // thread, before the data is posted to Flutter.
                Log.d("SPPManager", "识别为BB协议数据: ${bbData.joinToString(" ") { "%02X".format(it) }}")
                Log.d("SPPManager", "OTA升级期间收到BB协议数据（心跳包/电量上报）")

                // 触发设备重启检测监听器
                deviceRebootListener?.invoke()

                // 转发BB协议数据给Flutter用于更新UI
                Handler(Looper.getMainLooper()).post {
                    eventSink?.success(bbData)
                }
            }

            // 处理GAIA数据
            if (gaiaData != null && gaiaData.isNotEmpty()) {
                // gaiaData holds every whole frame found in this read joined together, so one
                // listener call can carry several frames.
                Log.d("SPPManager", "识别为GAIA数据: ${gaiaData.joinToString(" ") { "%02X".format(it) }}，转发给高通OTA管理器，数据大小: ${gaiaData.size}")

                // 通知GAIA数据：转发给高通OTA管理器处理高速数据收发
                gaiaDataListener?.invoke(gaiaData)
            }
        } else {
            // 普通数据传输模式：所有数据直接转发给Flutter
            Log.d("SPPManager", "识别为普通SPP数据包，转发给Flutter")
            // In normal mode the whole read goes to Flutter unsplit.
            Handler(Looper.getMainLooper()).post {
                eventSink?.success(data)
            }
        }
    }

    /**
     * 分离BB协议和GAIA数据包（简化版本）
     * @param data 原始数据
     * @return Pair<ByteArray?, ByteArray?> (BB协议数据, GAIA数据)
     */
    private fun separateBBAndGaiaPackets(data: ByteArray): Pair<ByteArray?, ByteArray?> {
        // The carry is cleared first, so only the tail of this call's input can be carried into
        // the next call. Example: BB 05 BB FF 01 00 00 00 00 00 00 (11 bytes) gives BB 05 BB as BB
        // data and the 8-byte frame at offset 3 as GAIA data, since payload 0 without checksum
        // makes length 8 and 3+8 equals 11. With only 10 bytes, 3+8 exceeds the size and the last
        // 7 bytes are carried.
        gaiaCarry = ByteArray(0)
        if (data.isEmpty()) {
            return Pair(null, null)
        }

        var bbData: ByteArray? = null
        var gaiaData: ByteArray? = null
        var offset = 0

        while (offset < data.size) {
            // 检查是否为GAIA数据包开始 (0xFF)
            if (data[offset].toInt() and 0xFF == 0xFF) {
                // 检查是否有足够的数据来读取GAIA头部
                if (offset + 4 > data.size) {
                    // 数据不足，剩余数据留到下次读取
                    gaiaCarry = data.copyOfRange(offset, data.size)
                    // Stops the scan here; nothing after the carried bytes is looked at in this
                    // call.
                    break
                }
                // 检查PDU类型是否为GAIA_OVER_SPP (0x01)
                val pduType = data[offset + 1].toInt() and 0xFF
                // If the type byte is not 0x01, control falls through to the BB test; 0xFF is not
                // 0xBB, so this byte is skipped.
                if (pduType == 0x01) {
                    // The length is one unsigned byte, 0 to 255, so the check below rejects only
                    // 255.
                    val payloadLength = data[offset + 3].toInt() and 0xFF
                    val hasChecksum = (data[offset + 2].toInt() and 0x01) != 0

                    // 验证GAIA数据包的合理性
                    // 最大Payload长度: 0-254字节
                    if (payloadLength > 254) {
                        // Payload长度超过规范限制，可能不是真正的GAIA数据包
                        offset++
                        continue
                    }

                    // 完整数据包长度 = 8字节头部 + payload + 可选校验和，最长263字节
                    val packetLength = 8 + payloadLength + (if (hasChecksum) 1 else 0)  // 完整数据包长度
                    // With payload capped at 254, packetLength runs from 8 to 263. For example,
                    // payload 10 with the checksum flag set gives 8 + 10 + 1 = 19 bytes. A frame
                    // cut off by the end of this read is kept and put before the next read, so the
                    // listener gets whole frames.
                    if (packetLength <= 263 && offset + packetLength <= data.size) {
                        // A whole frame was found, so it is taken and scanning resumes right after
                        // it.
                        val gaiaPacket = data.copyOfRange(offset, offset + packetLength)
                        // Frames are joined in arrival order.
                        gaiaData = gaiaData?.plus(gaiaPacket) ?: gaiaPacket
                        offset += packetLength
                        continue
                    } else if (packetLength <= 263) {
                        // 数据包不完整，剩余数据留到下次读取
                        gaiaCarry = data.copyOfRange(offset, data.size)
                        // The cut-off frame is stored in gaiaCarry, and handleReceivedData puts it
                        // before the next read.
                        break
                    }
                }
            }

            // 检查是否为BB协议数据开始
            if (data[offset].toInt() and 0xFF == 0xBB) {
                // 查找下一个0xBB
                var nextBB = -1
                // A BB segment runs from this 0xBB up to and including the next 0xBB.
                for (i in offset + 1 until data.size) {
                    if (data[i].toInt() and 0xFF == 0xBB) {
                        nextBB = i
                        break
                    }
                }

                if (nextBB != -1) {
                    // 找到下一个0xBB，提取当前BB数据段
                    val bbPacket = data.copyOfRange(offset, nextBB + 1)
                    bbData = bbData?.plus(bbPacket) ?: bbPacket
                    offset = nextBB + 1
                } else {
                    // 没有找到下一个0xBB，将剩余的所有数据作为BB数据
                    val remainingBBData = data.copyOfRange(offset, data.size)
                    bbData = bbData?.plus(remainingBBData) ?: remainingBBData
                    break
                }
            } else {
                // Bytes that start neither a frame nor a BB segment are dropped one at a time.
                offset++
            }
        }

        // Either part is null when none of its kind was found.
        return Pair(bbData, gaiaData)
    }

    /**
     * 设置GAIA数据监听器（供高通OTA管理器注册）
     * @param listener GAIA数据监听器
     */
    fun setGaiaDataListener(listener: ((ByteArray) -> Unit)?) {
        // Replaces any earlier listener; null stops GAIA delivery, though frames are still split
        // out.
        this.gaiaDataListener = listener
    }

    /**
     * 设置设备重启检测监听器（供高通OTA管理器注册）
     * @param listener 设备重启检测监听器
     */
    fun setDeviceRebootListener(listener: (() -> Unit)?) {
        // Runs once for each read that holds BB data while GAIA mode is on.
        this.deviceRebootListener = listener
    }

    /**
     * 启用或禁用GAIA消息处理
     * @param enabled true=启用GAIA处理模式，false=普通数据传输模式
     */
    fun setGaiaProcessingEnabled(enabled: Boolean) {
        // The carry is cleared so a partial frame from before the switch is not put before the
        // next read.
        this.isGaiaProcessingEnabled = enabled
        gaiaCarry = ByteArray(0)
        Log.d("SPPManager", "GAIA消息处理${if (enabled) "已启用" else "已禁用"}")
    }

    /**
     * 发送数据并返回发送结果（供高通OTA管理器使用）
     * @param data 要发送的数据
     * @return true表示发送成功，false表示发送失败
     */
    fun sendDataWithResult(data: ByteArray): Boolean {
        // With no stream nothing is sent, and false is returned.
        if (outputStream == null) return false
        // Writes and flushes, and returns true only if both finish. An exception of any type
        // becomes false.
        return try {
            outputStream?.write(data)
            outputStream?.flush()
            Log.d("SPPManager", "数据发送成功，大小: ${data.size}")
            true
        } catch (e: Exception) {
            Log.e("SPPManager", "数据发送失败: ${e.message}")
            false
        }
    }

    /**
     * 检查设备连接状态（供高通OTA管理器使用）
     * @return true表示设备已连接，false表示设备未连接
     */
    fun isConnected(): Boolean {
        // Needs both a recorded device and a socket that still reports connected; closing the
        // socket turns the second test false.
        return connectedDevice != null && bluetoothSocket?.isConnected == true
    }

    /**
     * Request code 1; the answer goes to the activity's permission callback, and nothing here
     * waits for it.
     */
    private fun requestPermissions() {
        Log.e("SPPManager", "requestPermissions");
        val context = activity?.get() ?: return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the two Bluetooth runtime permissions are requested together with fine
            // location.
            ActivityCompat.requestPermissions(
                context,
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                1
            )
        } else {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1
            )
        }
    }

    /**
     * Returns false when the activity is gone. On API 31+ all three permissions must be granted;
     * below that, only fine location is needed.
     */
    private fun checkPermissions(): Boolean {
        val activity = activity?.get()
        return if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+ (API level 31)
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
            } else {
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            false
        }
    }

    // 获取蓝牙设备名字
    fun nameWithDevice(it: BluetoothDevice): String {
        // Below API 31 the name is read without any permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val activity = activity?.get() ?: return "";
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) {
                return ""
            }
            // An empty string covers three cases: no readable name, no live activity, or missing
            // BLUETOOTH_SCAN or BLUETOOTH_CONNECT (reading the name needs it). Callers treat empty
            // as "do not list".
            return it.name ?: "";
        } else {
            return it.name ?: "";
        }
    }

    // 启动定时器的方法
    private fun startScanTimer() {
        // Each start replaces the old Timer with a new one, so only one stop is pending at a time.
        stopScanTimer() // 确保之前的定时器已停止
        scanTimer = Timer()
        // One-shot: the task runs once, 5000 ms after scheduling.
        scanTimer?.schedule(object : TimerTask() {
            override fun run() {
                // 到达指定时间后，停止设备扫描
                stopScanning()
            }
        }, 5000)
    }

    // 停止定时器的方法
    private fun stopScanTimer() {
        // Cancelling ends that Timer's thread once no task is running.
        scanTimer?.cancel()
        scanTimer = null
    }

    // 扩展清理方法
    fun cleanup() {
        // Unregisters the discovery receiver only while the activity is reachable. It does not
        // close the socket or stop a running scan.
        activity?.get()?.unregisterReceiver(discoveryReceiver)
        // 释放 A2DP 代理，下次 initialize 重新获取
        bluetoothA2dp?.let { bluetoothAdapter?.closeProfileProxy(BluetoothProfile.A2DP, it) }
        // With the proxy cleared, a later A2DP attempt skips or fails until initialize gets a new
        // proxy.
        bluetoothA2dp = null
    }
}
