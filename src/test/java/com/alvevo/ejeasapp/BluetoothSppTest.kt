/*
 * Exercises the Bluetooth SPP bridge under Robolectric through its method channel and its data
 * event channel. AppHarness plays the Dart side and the Bluetooth shadows, and Headset plays the
 * remote end of the link. Each test calls a method, waits for its reply, and compares the reply as
 * text such as "success ..." or "error CODE: message". It then checks adapter state, messages sent
 * back to Dart and data events. Some settings are made on BluetoothSPPManager itself rather than
 * on a per-test object, so the After method switches GAIA processing and its listeners off again.
 */
package com.alvevo.ejeasapp

import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.*
import android.bluetooth.BluetoothDevice.*
import android.content.Intent
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.*
import standin.Headset

@RunWith(RobolectricTestRunner::class)
class BluetoothSppTest {
    private val ch = "bluetooth_spp_method_channel"
    private val data = "bluetooth_spp_data_channel"
    private val headset = Headset()
    private val addr = mapOf("deviceAddress" to headset.address)
    private val h by lazy { AppHarness() }
    private val adapter by lazy { h.sppAdapter }

    /**
     * Blocks until the reply has a kind, so the assertions after a call see the finished result
     * rather than racing it.
     */
    private fun call(m: String, a: Any? = null) = h.call(ch, m, a).also { r -> h.waitFor { r.kind != null } }.toString()

    private fun events() = h.dart.sentOn(data).map { it.value }

    @Test
    fun scanning() {
        val device = h.headsetNearby(headset)
        // With BLUETOOTH_SCAN denied, startScanning is expected to ask for the permission instead
        // of starting discovery.
        shadowOf(h.activity.application).denyPermissions(BLUETOOTH_SCAN)
        call("startScanning")
        assertNotNull(shadowOf(h.activity).lastRequestedPermission)
        assertFalse(adapter.isDiscovering)
        h.grantBluetooth()
        call("startScanning")
        assertTrue(adapter.isDiscovering)
        // A found broadcast for the headset is expected to produce exactly one sppDeviceFound
        // message on the method channel, with isPairing 0.
        h.activity.sendBroadcast(Intent(ACTION_FOUND).putExtra(EXTRA_DEVICE, device))
        h.idle()
        val dev = mapOf("name" to headset.name, "address" to headset.address, "isPairing" to 0)
        assertEquals(listOf("sppDeviceFound" to dev), h.dart.sentOn(ch).map { it.method to it.value })
        call("stopScanning")
        assertFalse(adapter.isDiscovering)
        call("startScanning")
        // A discovery that is left running is expected to end by itself within seven seconds of
        // waiting.
        assertTrue(h.waitFor(7000) { !adapter.isDiscovering })
    }

    @Test
    fun connecting() {
        h.serveSpp(headset)
        // An empty argument map, with no deviceAddress, is answered with INVALID_ARGUMENT before
        // any connection attempt.
        assertEquals("error INVALID_ARGUMENT: Device address is null", call("connectDevice", mapOf<String, Any>()))
        assertEquals("success Connected successfully", call("connectDevice", addr))
        // The test treats this as the socket the bridge used for the headset's address. It checks
        // that the socket closed after disconnectDevice, and then makes its next connect throw.
        val socket = h.adapter.getRemoteDevice(headset.address).createRfcommSocketToServiceRecord(null)
        call("disconnectDevice")
        assertFalse(socket.isConnected)
        shadowOf(socket).setConnectException(IOException("refused"))
        assertEquals("error CONNECTION_FAILED: refused", call("connectDevice", addr))
        shadowOf(h.activity.application).denyPermissions(BLUETOOTH_SCAN)
        // With the scan permission denied, the answer keeps the CONNECTION_FAILED code but carries
        // a permission message instead.
        assertEquals("error CONNECTION_FAILED: Missing BLUETOOTH_SCAN permission", call("connectDevice", addr))
    }

    @Test
    fun dataBothWays() {
        h.serveSpp(headset)
        call("connectDevice", addr)
        // Dart must listen on the data channel before anything sent over the link is recorded as
        // an event.
        h.dart.listenFromDart(data, null)
        call("sendData", mapOf("data" to byteArrayOf(1, 2)))
        assertArrayEquals(byteArrayOf(1, 2), headset.receivedBytes())
        headset.send(byteArrayOf(7, 8))
        h.waitFor { events().size == 1 }
        // dropLink is nullable and is only expected to be set once the link is served. Closing the
        // link is expected to add the text event "spp disconnected" after the received bytes.
        headset.dropLink!!()
        h.waitFor { events().size == 2 }
        assertArrayEquals(byteArrayOf(7, 8), events()[0] as ByteArray)
        assertEquals("spp disconnected", events()[1])
    }

    @Test
    fun bondedDevices() {
        val device = h.headsetNearby(headset)
        val bonded = "success [{name=${headset.name}, address=${headset.address}}]"
        assertEquals(bonded, call("getBondedDevices"))
        // a second request while the first one's profile proxy binds: both are answered
        h.headsetNearby(headset)
        var second: String? = null
        var binds = 0
        // Replaces the shadow adapter's listener list for the HEADSET profile with a list that
        // stores nothing. On its first add, which happens while the first request's proxy is
        // binding, it issues a second getBondedDevices. The binds counter keeps that nested call
        // to one, so the proxy request does not recurse.
        getField<MutableMap<Int, Any>>(shadowOf(adapter), "bluetoothProfileServiceListeners")[BluetoothProfile.HEADSET] =
            object : ArrayList<Any>() { override fun add(element: Any) = true.also { if (binds++ == 0) second = call("getBondedDevices") } }
        assertEquals(bonded, call("getBondedDevices"))
        assertEquals(bonded, second)
        shadowOf(h.activity.application).denyPermissions(BLUETOOTH_SCAN)
        // Without the scan permission, bonded devices are answered with an empty list rather than
        // an error.
        assertEquals("success []", call("getBondedDevices"))
        // With the permission still denied, the device's display name comes back empty.
        assertEquals("", BluetoothSPPManager.nameWithDevice(device))
    }

    @Test
    fun bondsAndA2dp() {
        // Gives the default adapter an A2DP proxy so that connectA2dp has a profile to connect
        // through.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp::class.java))
        val device = h.headsetNearby(headset)
        // Counts connection attempts by the log lines under the SPPManager tag that start with
        // "connectA2dp X".
        val tries = { ShadowLog.getLogsForTag("SPPManager").count { it.msg.startsWith("connectA2dp X") } }
        // With no bond created yet, removeBond is answered with an error whose message ends in
        // null.
        assertEquals("error removeBond error: null", call("removeBond", addr))
        shadowOf(device).setCreatedBond(true)
        assertEquals("success removeBond successfully", call("removeBond", addr))
        shadowOf(device).setBondState(BOND_NONE)
        call("connectA2dp", addr)
        h.idleFor(1000)
        // An unbonded device is expected to get no attempt, even after a second of main-looper
        // time.
        assertEquals(0, tries())
        shadowOf(device).setBondState(BOND_BONDED)
        // The bond-state broadcast is expected to start the attempt that was held back while the
        // device was unbonded.
        h.activity.sendBroadcast(Intent(ACTION_BOND_STATE_CHANGED).putExtra(EXTRA_BOND_STATE, BOND_BONDED).putExtra(EXTRA_DEVICE, device))
        h.idleFor(1000)
        assertEquals(1, tries())
        call("connectA2dp", addr)
        h.idleFor(1000)
        // Once the device is already bonded, connectA2dp is expected to try at once, so the count
        // goes from 1 to 2.
        assertEquals(2, tries())
    }

    @Test
    fun gaiaSplit() {
        val gaia = CopyOnWriteArrayList<List<Byte>>()
        var reboots = 0
        // Turns GAIA processing on and records every frame handed to the GAIA listener, and every
        // reboot callback.
        BluetoothSPPManager.run { setGaiaProcessingEnabled(true); setGaiaDataListener { gaia.add(it.toList()) }; setDeviceRebootListener { reboots++ } }
        h.serveSpp(headset)
        call("connectDevice", addr)
        h.dart.listenFromDart(data, null)
        val bb = bytes("BB01BB")
        val plain = bytes("FF010002000A000111BB")
        val summed = bytes("FF010101000A00023344")
        val cut = bytes("FF010005000A")
        val rest = bytes("4003FFBB010203")
        // Each array is sent as one read. bb is expected on the data channel and the others at the
        // GAIA listener. The fourth read mixes both kinds and ends in the first part of a frame,
        // whose remainder is the fifth read.
        listOf(bb, plain, summed, bb + plain + bb + cut, rest).forEach(headset::send)
        h.waitFor { gaia.size == 4 && events().size == 2 }
        // a frame cut by the end of a read reaches the listener whole, with the next read
        assertEquals(listOf(plain, summed, plain, cut + rest).map { it.toList() }, gaia)
        // The two bb parts of the mixed fourth read are expected to arrive as a single data event,
        // bb + bb.
        assertEquals(listOf(bb, bb + bb).map { it.toList() }, events().map { (it as ByteArray).toList() })
        // Two reboot callbacks are expected across all five reads.
        assertEquals(2, reboots)
        call("disconnectDevice")
    }

    @After
    fun normalMode() = BluetoothSPPManager.run { setGaiaProcessingEnabled(false); setGaiaDataListener(null); setDeviceRebootListener(null) }

    /**
     * Turns each pair of hex digits into one byte, so "0A01" becomes the bytes 10 and 1.
     */
    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
