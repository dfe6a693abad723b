package com.alvevo.ejeasapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.os.Looper
import androidx.core.content.FileProvider
import com.lib.flutter_blue_plus.XBleEventBus
import io.flutter.plugin.common.BinaryMessenger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import standin.Headset
import standin.JieliHeadset

/** The host's part for tests and the start example: starts MainActivity and plays Dart and the headset. */
class AppHarness {
    init {
        // FileProvider keeps the first test's folders in a static cache; each test has its own
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart: BinaryMessenger = activity.flutterEngine.dartExecutor.binaryMessenger
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    fun call(channel: String, method: String, args: Any? = null): BinaryMessenger.Reply =
        dart.callFromDart(channel, method, args).also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until cond holds, for work that other threads post (at most timeoutMs). */
    fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return true
            Thread.sleep(10)
        }
        idle()
        return cond()
    }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    fun grantBluetooth() = grant(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
    )

    /** The adapter that BluetoothSPPManager took when it first started: the object outlives each test. */
    val sppAdapter: BluetoothAdapter get() = ReflectionHelpers.getStaticField(BluetoothSPPManager::class.java, "bluetoothAdapter")

    /** Bluetooth on, the permissions granted and the headset nearby: named, bonded, on the HEADSET profile. */
    fun headsetNearby(headset: Headset = Headset()): BluetoothDevice {
        shadowOf(adapter).setEnabled(true)
        shadowOf(sppAdapter).setEnabled(true)
        grantBluetooth()
        val device = adapter.getRemoteDevice(headset.address)
        shadowOf(device).setName(headset.name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        val profile = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(profile).addConnectedDevice(device)
        shadowOf(sppAdapter).setProfileProxy(BluetoothProfile.HEADSET, profile)
        // Robolectric's closeProfileProxy tells the listener at once that the service is gone; a phone does not
        ReflectionHelpers.getField<MutableMap<Int, Any>>(shadowOf(sppAdapter), "bluetoothProfileServiceListeners")[BluetoothProfile.HEADSET] =
            object : ArrayList<Any>() { override fun add(element: Any) = true }
        return device
    }

    /**
     * The BLE plugin's part: connects the JieLi headset's GATT and posts its events on EventBus; each
     * answer of the headset goes to [answer], which posts it at once unless a test holds it.
     */
    fun connectJieli(headset: JieliHeadset, answer: (XBleEventBus) -> Unit = EventBus.getDefault()::post) {
        val bus = EventBus.getDefault()
        shadowOf(adapter).setEnabled(true)
        grantBluetooth()
        val gatt = adapter.getRemoteDevice(headset.address).connectGatt(activity, false, object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val reply = XBleEventBus("rxData_XKey").apply { setGatt(g); data = headset.onWrite(c.value) }
                bus.post(XBleEventBus("writeSuccess_XKey").apply { characteristic = c; setGatt(g); writeDataStatus = status })
                answer(reply)
            }
        })
        shadowOf(gatt).addDiscoverableService(headset.service)
        gatt.connect()
        gatt.discoverServices()
        bus.post(XBleEventBus("connectSuccess_XKey").apply { setGatt(gatt); connectNewStatus = 2 })
    }

    /** Serves the headset's SPP link: the app's reads get what it sends, its writes reach the headset. */
    fun serveSpp(headset: Headset): SppLink {
        val device = headsetNearby(headset)
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val link = SppLink()
        // a phone makes a new socket for each connect; Robolectric keeps one a test: open it again
        val init = Class.forName("org.robolectric.shadows.ShadowBluetoothSocket\$SocketState").enumConstants[0]
        ReflectionHelpers.setField(shadowOf(socket), "state", init)
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", link.input)
        ReflectionHelpers.setField(shadowOf(socket), "outputStream", object : OutputStream() {
            override fun write(b: Int) = headset.onAppWrite(byteArrayOf(b.toByte()))
            override fun write(b: ByteArray, off: Int, len: Int) = headset.onAppWrite(b.copyOfRange(off, off + len))
        })
        headset.toApp = { link.queue.put(it) }
        headset.dropLink = { link.queue.put(SppLink.DROP) }
        return link
    }

    class SppLink {
        val queue = LinkedBlockingQueue<ByteArray>()
        val input = object : InputStream() {
            private var pending = ByteArray(0)
            private var pos = 0
            override fun read(): Int {
                val b = ByteArray(1)
                return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (pos >= pending.size) {
                    val next = try { queue.take() } catch (e: InterruptedException) { throw IOException("interrupted") }
                    if (next === DROP) throw IOException("link dropped")
                    pending = next
                    pos = 0
                }
                val n = minOf(len, pending.size - pos)
                System.arraycopy(pending, pos, b, off, n)
                pos += n
                return n
            }

            /** As a real socket's stream: closing it ends a blocked read with an IOException. */
            override fun close() = queue.put(DROP)
        }

        companion object {
            val DROP = ByteArray(0)
        }
    }
}
