package com.alvevo.ejeasapp

import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.getStaticField
import standin.Headset

@RunWith(RobolectricTestRunner::class)
class BluetoothSppTest {
    private val ch = "bluetooth_spp_method_channel"
    private val headset = Headset()
    private val addr = mapOf("deviceAddress" to headset.address)
    private val h by lazy { AppHarness() }

    // The manager (an object) keeps the adapter of the first test in this JVM; Robolectric makes one per test.
    private val adapter by lazy { getStaticField<BluetoothAdapter>(BluetoothSPPManager::class.java, "bluetoothAdapter") }

    private fun call(method: String, args: Any? = null): String {
        val r = h.call(ch, method, args)
        h.waitFor { r.kind != null }
        return r.toString()
    }

    private fun events() = h.dart.sentOn("bluetooth_spp_data_channel").map { it.value }

    private fun found(d: BluetoothDevice) =
        h.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d))

    @Test
    fun scanReportsNamedDevicesUntilStoppedOrTimedOut() {
        val device = h.headsetNearby(headset)
        shadowOf(adapter).setEnabled(true)
        shadowOf(h.activity.application).denyPermissions(BLUETOOTH_SCAN)
        assertEquals("success startScanning_back", call("startScanning"))
        assertEquals(BLUETOOTH_SCAN, shadowOf(h.activity).lastRequestedPermission.requestedPermissions[0])
        assertFalse(adapter.isDiscovering)
        found(device)
        h.idle()
        h.grantBluetooth()
        call("startScanning")
        assertTrue(adapter.isDiscovering)
        found(h.adapter.getRemoteDevice("00:11:22:33:44:66"))
        found(device)
        h.idle()
        val dev = mapOf("name" to headset.name, "address" to headset.address, "isPairing" to 0)
        assertEquals(listOf("sppDeviceFound" to dev), h.dart.sentOn(ch).map { it.method to it.value })
        call("stopScanning")
        assertFalse(adapter.isDiscovering)
        call("startScanning")
        assertTrue(h.waitFor(7000) { !adapter.isDiscovering })
    }

    @Test
    fun connectAndDisconnect() {
        h.serveSpp(headset)
        assertEquals("error INVALID_ARGUMENT: Device address is null", call("connectDevice", emptyMap<String, Any>()))
        assertEquals("success Connected successfully", call("connectDevice", addr))
        val socket = h.adapter.getRemoteDevice(headset.address).createRfcommSocketToServiceRecord(UUID.randomUUID())
        assertTrue(socket.isConnected)
        call("disconnectDevice")
        assertFalse(socket.isConnected)
        shadowOf(socket).setConnectException(IOException("refused"))
        assertEquals("error CONNECTION_FAILED: refused", call("connectDevice", addr))
    }

    @Test
    fun dataGoesBothWaysUntilTheLinkDrops() {
        h.serveSpp(headset)
        call("connectDevice", addr)
        h.dart.listenFromDart("bluetooth_spp_data_channel", null)
        call("sendData", mapOf("data" to byteArrayOf(1, 2)))
        assertArrayEquals(byteArrayOf(1, 2), headset.receivedBytes())
        headset.send(byteArrayOf(7, 8))
        h.waitFor { events().isNotEmpty() }
        assertArrayEquals(byteArrayOf(7, 8), events()[0] as ByteArray)
        headset.dropLink!!()
        h.waitFor { events().size > 1 }
        assertEquals("spp disconnected", events()[1])
    }

    @Test
    fun bondedDevicesAreTheConnectedHeadsets() {
        val device = h.headsetNearby(headset)
        val hs = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, hs)
        // Robolectric tells a closed proxy's listeners onServiceDisconnected at once; on a phone that comes later if at all.
        getField<MutableMap<Int, Any>>(shadowOf(adapter), "bluetoothProfileServiceListeners")[BluetoothProfile.HEADSET] =
            object : ArrayList<Any>() { override fun add(element: Any) = true }
        shadowOf(hs).addConnectedDevice(device)
        assertEquals("success [{name=${headset.name}, address=${headset.address}}]", call("getBondedDevices"))
        shadowOf(adapter).setEnabled(false)
        assertEquals("success []", call("getBondedDevices"))
        shadowOf(h.activity.application).denyPermissions(BLUETOOTH_SCAN)
        assertEquals("success []", call("getBondedDevices"))
        assertEquals("", BluetoothSPPManager.nameWithDevice(device))
    }

    @Test
    fun removeBondAndConnectA2dp() {
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        val device = h.headsetNearby(headset)
        val tries = { ShadowLog.getLogsForTag("SPPManager").count { it.msg.startsWith("connectA2dp X-A2DP") } }
        assertEquals("error removeBond error: null", call("removeBond", addr))
        shadowOf(device).setCreatedBond(true)
        assertEquals("success removeBond successfully", call("removeBond", addr))
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        call("connectA2dp", addr)
        h.idleFor(1000)
        assertEquals(0, tries())
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        h.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        h.idleFor(999)
        assertEquals(0, tries())
        h.idleFor(1)
        assertEquals(1, tries())
        call("connectA2dp", addr)
        h.idleFor(1000)
        assertEquals(2, tries())
    }

    @Test
    fun gaiaModeSplitsBBFromGaiaFrames() {
        val gaia = CopyOnWriteArrayList<List<Byte>>()
        var reboots = 0
        BluetoothSPPManager.setGaiaProcessingEnabled(true)
        BluetoothSPPManager.setGaiaDataListener { gaia.add(it.toList()) }
        BluetoothSPPManager.setDeviceRebootListener { reboots++ }
        try {
            h.serveSpp(headset)
            call("connectDevice", addr)
            h.dart.listenFromDart("bluetooth_spp_data_channel", null)
            val bb = bytes(0xBB, 1, 0xBB)
            val plain = bytes(0xFF, 1, 0, 2, 0, 0x0A, 0, 1, 0x11, 0xBB)
            val summed = bytes(0xFF, 1, 1, 1, 0, 0x0A, 0, 2, 0x33, 0x44)
            val cut = bytes(0xFF, 1, 0, 5, 0, 0x0A)
            for (read in listOf(bb, plain, summed, cut, bytes(0xFF, 1), bb + plain + bb)) headset.send(read)
            h.waitFor { gaia.size == 5 && events().size == 2 }
            assertEquals(listOf(plain, summed, cut, bytes(0xFF, 1), plain).map { it.toList() }, gaia)
            assertEquals(listOf(bb.toList(), (bb + bb).toList()), events().map { (it as ByteArray).toList() })
            assertEquals(2, reboots)
        } finally {
            BluetoothSPPManager.setGaiaProcessingEnabled(false)
            BluetoothSPPManager.setGaiaDataListener(null)
            BluetoothSPPManager.setDeviceRebootListener(null)
            call("disconnectDevice")
        }
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
}
