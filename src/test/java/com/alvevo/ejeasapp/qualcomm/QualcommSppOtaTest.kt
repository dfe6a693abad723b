package com.alvevo.ejeasapp.qualcomm

import com.alvevo.ejeasapp.AppHarness
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Headset
import standin.speakGaia

@RunWith(RobolectricTestRunner::class)
class QualcommSppOtaTest {
    private lateinit var h: AppHarness
    private val headset = Headset()
    private val image = ByteArray(2500) { (it * 7).toByte() }
    private val spp = "bluetooth_spp_method_channel"
    private val vc = "ViewControllerFlutterMethodChannel"

    @Before
    fun setUp() {
        h = AppHarness()
        h.call(spp, "disconnectDevice")
        File("data/user/0/com.alvevo.ejeasapp/app_flutter/fw.bin").apply { parentFile!!.mkdirs() }.writeBytes(image)
    }

    @After
    fun tearDown() = QualcommOTAManager.destroy()

    private fun connect() {
        val r = h.call(spp, "connectDevice", mapOf("deviceAddress" to headset.address))
        assertTrue(h.waitFor { r.kind != null })
    }

    private fun ota(name: String = "fw.bin") = h.call(vc, "GoOTAUpdate", mapOf("blePath" to name, "bleModuleMethod" to "1"))

    private fun otaResult(name: String = "fw.bin"): Any? = ota(name).also { r -> h.waitFor { r.kind != null } }.value

    private fun frame(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun sent() = headset.receivedBytes().joinToString("") { "%02X".format(it) }

    @Test
    fun upgradeOverSppWithReboot() {
        val device = headset.speakGaia(image)
        h.serveSpp(headset)
        connect()
        h.dart.listenFromDart("bluetooth_spp_data_channel", null)
        h.dart.listenFromDart("OTAProgressEventChannel", null)
        val reply = ota()
        assertTrue(h.waitFor { h.dart.toDart.any { it.value == "spp disconnected" } })
        assertNull(reply.kind)
        connect()
        h.call(vc, "waitingForReboot")
        headset.sendBB(frame(0x01))
        assertTrue(h.waitFor { reply.kind != null })
        h.idle()
        assertEquals(true, reply.value)
        val messages = h.dart.toDart.filter { it.channel == "OTAProgressEventChannel" }.map { (it.value as Map<*, *>)["message"] as String }
        assertEquals(
            listOf("连接设备中...", "验证文件中...", "传输数据中...", "提交升级中...", "应用升级中...", "重置设备", "升级完成"),
            messages.filter { !it.endsWith("%") })
        assertTrue(messages.containsAll(listOf("9.60%", "100.00%")))
        assertEquals(0, device.resumePoint)
    }

    @Test
    fun gaiaFramesOverSpp() {
        h.serveSpp(headset)
        connect()
        val reply = ota()
        // the app frames each GAIA command for SPP: register for the upgrade's notifications
        assertTrue(h.waitFor { sent() == "FF010001000A400112" })
        // a frame with a checksum and 0xFF in its payload, then one cut across two reads: both
        // acknowledgements are handled
        headset.send(frame(0xFF, 1, 1, 2, 0, 0x0A, 0xC0, 0x01, 0, 0xFF, 0x35, 0xFF, 1, 0, 1, 0, 0x0A))
        headset.send(frame(0x86, 0x40, 0))
        assertTrue(h.waitFor { sent().contains("FF010000000A0640FF010007000A0642010004") })
        // an upgrade command refused (incorrect state): abort, upgrade disconnect, reply false
        headset.send(frame(0xFF, 1, 0, 1, 0, 0x0A, 0x86, 0x42, 5))
        assertTrue(h.waitFor { reply.kind != null })
        assertEquals(false, reply.value)
        assertTrue(sent().endsWith("FF010003000A0642110000FF010000000A0641"))
    }

    @Test
    fun failuresReplyFalse() {
        assertEquals(false, otaResult()) // SPP not connected
        assertEquals(false, otaResult("")) // no file named
        val device = headset.speakGaia(image)
        h.serveSpp(headset)
        connect()
        assertEquals(false, otaResult("missing.bin"))
        // the headset warns of a low battery: the app refuses to go on, the device is aborted
        device.batteryLow = true
        assertEquals(false, otaResult())
        assertEquals(0, device.fileId)
        // the headset holds an upgrade of another file: the app refuses, the device is aborted
        device.batteryLow = false
        device.resumePoint = 2
        device.fileId = 7
        assertEquals(false, otaResult())
        assertEquals(0, device.fileId)
        // the file does not validate on the headset
        device.failValidation = true
        assertEquals(false, otaResult())
    }

    @Test
    fun timeoutWithoutProgress() {
        var acks = 0
        headset.protocol = { f ->
            acks++
            headset.send(frame(0xFF, 1, 0, 1, 0, 0x0A, f[6].toInt() or 0x80, f[7].toInt(), 0))
        }
        h.serveSpp(headset)
        connect()
        val manager = QualcommOTAManager.getInstance(h.activity)
        val first = ota()
        manager.onUploadProgress(5.0) // within 1 s (wall clock) of the start: the deadline stays
        assertTrue(h.waitFor { acks == 3 })
        h.idleFor(59_900)
        assertNull(first.kind)
        h.idleFor(200)
        assertEquals(false, first.value)
        val second = ota()
        assertTrue(h.waitFor { acks == 8 })
        Thread.sleep(1100)
        h.idleFor(30_000)
        manager.onResumePointChanged(2) // a step more than 1 s later: 60 s from now
        h.idleFor(31_000)
        assertNull(second.kind)
        h.idleFor(30_000)
        assertEquals(false, second.value)
    }
}
