/*
 * Runs the GAIA upgrade over BLE through QualcommBLEOTAManager against a GaiaGattHeadset on
 * Robolectric's shadow GATT: once to success, then through four failing cases, each ending in one
 * false result and a final progress text. serve() must run first for the upgrade to reach the
 * headset, because without it bindService hands over no binder for the service.
 */
package com.alvevo.ejeasapp.qualcomm

import android.content.ComponentName
import com.alvevo.ejeasapp.AppHarness
import com.alvevo.ejeasapp.qualcomm.services.GAIAGATTBLEService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.GaiaGattHeadset

@RunWith(RobolectricTestRunner::class)
class QualcommBleOtaTest {
    private val h = AppHarness()
    /**
     * 6000 bytes at a relative path in the working directory; the headset is given the same bytes
     * the app will send.
     */
    private val file = File("ble-ota.bin").apply { writeBytes(ByteArray(6000) { (it * 7).toByte() }) }
    private val headset = GaiaGattHeadset(file.readBytes())
    private val device = h.adapter.getRemoteDevice(headset.address)
    private val progress = mutableListOf<String>()
    private val results = mutableListOf<Boolean>()

    @After
    fun tearDown() = QualcommBLEOTAManager.destroy()

    /** The service binds with its real binder; the headset answers the GATT connection. */
    private fun serve() {
        // The real service's binder is handed to bindService for that component, so the manager
        // works with the service as it does in the app.
        val service = Robolectric.buildService(GAIAGATTBLEService::class.java).create().get()
        shadowOf(h.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(h.activity, GAIAGATTBLEService::class.java), service.onBind(null)
        )
        shadowOf(h.adapter).setEnabled(true)
        // Each GATT connection to the device gets the headset's service, its notifying
        // characteristics and the headset's wrapper around the callback, and only then connects.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val g = shadowOf(gatt)
            g.addDiscoverableService(headset.service)
            headset.notifying.forEach { g.allowCharacteristicNotification(it) }
            g.gattCallback = headset.attach(gatt, g.gattCallback)
            gatt.connect()
        }
    }

    /** Plays the app's caller: starts the upgrade and runs it to its result. */
    private fun upgrade(path: String = file.path): Boolean {
        // Destroyed first so that getInstance gives every run a fresh manager; progress and
        // results are cleared for the same reason.
        QualcommBLEOTAManager.destroy()
        progress.clear()
        results.clear()
        QualcommBLEOTAManager.getInstance(h.activity)
            .startOTAUpgrade(headset.address, path, { _, text -> progress += text }, { results += it })
        // Idles one simulated second, then waits for the result. single() fails if the callback
        // never came or came more than once.
        h.idleFor(1000)
        h.waitFor { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun upgradesOverBle() {
        serve()
        assertTrue(upgrade())
        assertTrue(progress.containsAll(listOf("传输数据", "100.00%", "BLE升级完成")))
        assertTrue(headset.rwcpSegments > 0)
        // After a success, the GATT is closed and the service unbound exactly once.
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
        assertEquals(1, shadowOf(h.activity.application).unboundServiceConnections.size)
    }

    @Test
    fun reportsFalseWhenTheUpgradeCannotRun() {
        assertEquals(false, upgrade("missing.bin"))
        assertEquals("OTA文件不存在", progress.last())
        // bindService hands no binder of the service
        assertEquals(false, upgrade())
        assertEquals("BLE服务连接超时", progress.last())
        serve()
        // The service is bound but the adapter is off, so connecting to the device fails.
        shadowOf(h.adapter).setEnabled(false)
        assertEquals(false, upgrade())
        assertEquals("连接设备失败", progress.last())
        shadowOf(h.adapter).setEnabled(true)
        headset.device.failValidation = true
        assertEquals(false, upgrade())
        assertEquals("BLE升级失败", progress.last())
        // Counts unbindService calls over all four failing runs of this test.
        assertEquals(3, shadowOf(h.activity.application).unboundServiceConnections.size)
    }
}
