/*
 * Drives the app's jl_ota upgrade against a JieliHeadset in three ways: through the Flutter method
 * channel, through the OTA test page's Compose UI, and through OtaUpdateManager with its progress
 * bar. It also unit-checks SendBleDataThread and OTAManager. The headset's answers travel over the
 * default EventBus. While hold is set they are parked in held instead, which stops the upgrade
 * after a block so progress can be read mid-way; answer() then releases them. UI checks read the
 * Compose semantics nodes of every window. tearDown resets JLOtaFuncManager's static state and
 * unregisters leftover bridges, since the bus is shared by every test in the process.
 */
package com.alvevo.ejeasapp.jl_ota

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import android.widget.ProgressBar
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.alvevo.ejeasapp.AppHarness
import com.alvevo.ejeasapp.R
import com.alvevo.ejeasapp.jl_ota.interfaces.IBleOp
import com.alvevo.ejeasapp.jl_ota.interfaces.OnThreadStateListener
import com.alvevo.ejeasapp.jl_ota.interfaces.OnWriteDataCallback
import com.alvevo.ejeasapp.viewcontrollerBridge.ViewControllerBridge
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.lib.flutter_blue_plus.XBleEventBus
import java.io.File
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import standin.JieliHeadset

@RunWith(RobolectricTestRunner::class)
class JieliOtaTest {
    private val headset = JieliHeadset()
    private val bus = EventBus.getDefault()
    /**
     * 300 bytes, each its index cast to a byte (wrapping past 127), so a block lost or sent out of
     * order shows when compared with receivedBytes().
     */
    private val fw = ByteArray(300) { it.toByte() }
    private val ch = "ViewControllerFlutterMethodChannel"

    /** While set, the headset's answers wait in [held]. */
    @Volatile private var hold = false
    /**
     * Answers parked while hold is set. answer() expects exactly one here, meaning the upgrade has
     * sent a block and waits for that block's reply.
     */
    private val held = LinkedBlockingQueue<XBleEventBus>()

    @After
    fun tearDown() {
        // JLOtaFuncManager keeps static state (goOtaUpdate overwrites its static bleDevice), so it
        // is torn down after every test.
        JLOtaFuncManager.destroy()
        // EventBus.getDefault() is one instance per process, so ViewControllerBridge subscribers
        // from an earlier harness would otherwise stay registered and receive later tests' headset
        // answers. The bus's private subscriber map is read to find them.
        ReflectionHelpers.getField<Map<Any, *>>(bus, "typesBySubscriber").keys
            .filterIsInstance<ViewControllerBridge>().forEach(bus::unregister)
    }

    /**
     * Each answer from the headset is posted to the default bus at once, or parked in held while
     * hold is true.
     */
    private fun connect(h: AppHarness) = h.connectJieli(headset) { if (hold) held.put(it) else bus.post(it) }

    /** Answers the held write; with [more] false, the later ones at once. */
    private fun answer(h: AppHarness, more: Boolean) {
        // Waits until one answer is parked. hold changes before the post because releasing this
        // answer lets the upgrade send its next block, and that block's answer must already be
        // parked or passed on as requested.
        assertTrue(h.waitFor { held.size == 1 })
        hold = more
        bus.post(held.take())
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Collects every Compose root in a view tree, depth first, also searching a ViewGroup's
     * children below a root.
     */
    private fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Merged semantics nodes of the Compose roots in all windows, so the separately started OTA
     * page's texts are found too.
     */
    private fun nodes() = WindowInspector.getGlobalWindowViews().flatMap(::roots)
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(Text).orEmpty().map { it.text } }

    /**
     * Runs the click action of the first node whose text equals the string exactly; it throws if
     * no node matches.
     */
    private fun click(text: String) = nodes().first { n -> n.config.getOrNull(Text)?.any { it.text == text } == true }
        .config[SemanticsActions.OnClick].action!!.invoke()

    @Test
    fun goOtaUpdate() {
        val h = AppHarness()
        connect(h)
        // The path has no leading slash, so the directory is created under the test's working
        // directory. blePath names the file only.
        File("data/user/0/com.alvevo.ejeasapp/app_flutter").apply { mkdirs() }.resolve("jl.ufw").writeBytes(fw)
        h.dart.listenFromDart("OTAProgressEventChannel", null)
        // Each progress event as "type message", e.g. "progress 40%", or "start " when the message
        // is empty.
        fun events() = h.dart.sentOn("OTAProgressEventChannel").map { (it.value as Map<*, *>).let { e -> "${e["type"]} ${e["message"]}" } }
        val ok = h.call(ch, "GoOTAUpdate", mapOf("blePath" to "jl.ufw", "bleModuleMethod" to "2"))
        // Two seconds of wall-clock time, followed by the queued main-looper tasks, must still
        // produce no progress event.
        Thread.sleep(2000)
        h.idle()
        assertTrue(events().isEmpty())
        // Up to 10 s for the whole upgrade, whose three blocks each wait for the headset's reply.
        assertTrue(h.waitFor(10000) { ok.kind != null })
        assertEquals(true, ok.value)
        // The stub sends blocks of MTU less 3, here 122 bytes: 122/300 = 40.7%, 244/300 = 81.3%
        // and 300/300 appear as 40%, 81% and 100%.
        assertEquals(listOf("start ", "progress 40%", "progress 81%", "progress 100%", "success "), events())
        assertArrayEquals(fw, headset.receivedBytes())
        assertEquals(listOf(122, 122, 56), headset.writes.map { it.size })

        val missing = h.call(ch, "GoOTAUpdate", mapOf("blePath" to "none.ufw", "bleModuleMethod" to "2"))
        assertTrue(h.waitFor(10000) { missing.kind != null })
        assertEquals(false, missing.value)
        // The stub rejects a path that is not a file, and its error text becomes the message of
        // the last event, of type error.
        assertTrue(events().last().startsWith("error 升级文件不存在"))

        // no headset on BLE: answered false, on the main thread, from the upgrade's coroutine
        ReflectionHelpers.setStaticField(JLOtaFuncManager::class.java, "bleDevice", null)
        val alone = h.call(ch, "GoOTAUpdate", mapOf("blePath" to "jl.ufw", "bleModuleMethod" to "2"))
        assertTrue(h.waitFor(10000) { alone.kind != null })
        assertEquals(false, alone.value)
    }

    @Test
    fun otaTestPage() {
        val h = AppHarness()
        connect(h)
        // Opening the page does not answer the call; its reply is the outcome of the next upgrade
        // started from the page.
        val failed = h.call(ch, "openOTATestPage")
        // The bridge starts the page as an activity, so the page is built here from the intent the
        // harness's activity started.
        val page = Robolectric.buildActivity(OtaViewController::class.java, shadowOf(h.activity).nextStartedActivity).setup().get()
        h.idleFor(3000)
        // Before a file is picked, the page shows the default copy path in the cache, which does
        // not exist yet.
        assertTrue(texts().containsAll(listOf("选择文件", "/data/user/0/com.alvevo.ejeasapp/cache/temp_file.ufw", "开始 OTA 升级")))
        click("开始 OTA 升级")
        assertTrue(h.waitFor { failed.kind != null })
        assertEquals(false, failed.value)
        // The page shows the stub's error text after an "ERROR:" prefix.
        assertTrue(texts().any { it.startsWith("ERROR:升级文件不存在") })

        val uri = Uri.parse("content://files/fw.ufw")
        // Opening this content URI through the page's resolver yields the bytes of fw.
        shadowOf(page.contentResolver).registerInputStream(uri, fw.inputStream())
        click("选择文件")
        // Returns the picker result for the intent the page launched. The page copies the content
        // to cache/temp_file.ufw and then shows that path.
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        val copy = File(page.cacheDir, "temp_file.ufw").absolutePath
        assertTrue(h.waitFor { copy in texts() })
        // The first call was answered with the failed upgrade, so a new call waits for the next
        // one.
        val done = h.call(ch, "openOTATestPage")
        // Set before the click so that the first block's reply is parked and progress can be read
        // after exactly one block.
        hold = true
        click("开始 OTA 升级")
        answer(h, true)
        // 122 of 300 bytes answered gives 40%.
        assertTrue(h.waitFor { "OTA 进度: 40%" in texts() })
        answer(h, false)
        assertTrue(h.waitFor { done.kind != null })
        assertEquals(true, done.value)
        assertArrayEquals(fw, headset.receivedBytes())
    }

    @Test
    fun otaUpdateManager() {
        val h = AppHarness()
        val act = activity()
        act.setContentView(R.layout.activity_main)
        JLOtaFuncManager.updateContext(act)
        connect(h)
        val file = File(act.cacheDir, "fw").apply { writeBytes(fw) }
        val done = mutableListOf<Boolean>()
        hold = true
        // With hold set, the upgrade stops after its first block, so the bar can be checked
        // mid-way.
        OtaUpdateManager().OtaUpdate(file.path, "mesh", act) { done += it }
        h.idleFor(5000)
        answer(h, true)
        // The bar comes from activity_main, set on act before updateContext. It reads 40 after the
        // first of three blocks.
        val bar = act.findViewById<ProgressBar>(R.id.progressBar)!!
        assertTrue(h.waitFor { bar.progress == 40 })
        assertEquals(View.VISIBLE, bar.visibility)
        answer(h, false)
        assertTrue(h.waitFor { done.isNotEmpty() })
        assertEquals(View.GONE, bar.visibility)

        // With null as the second argument, false is expected with no idling or waiting before the
        // check.
        OtaUpdateManager().OtaUpdate(file.path, null, activity()) { done += it }
        assertEquals(listOf(true, false), done)
    }

    @Test
    fun sendThreadWaitsRetriesAndFails() {
        val writes = LinkedBlockingQueue<ByteArray>()
        val results = LinkedBlockingQueue<Boolean>()
        val states = mutableListOf<String>()
        var refuse = false
        val op = object : IBleOp {
            // A 4-byte MTU makes the 6-byte task go out as [1,2,3,4] and then [5,6].
            override val bleMtu = 4
            // Records each packet; while refuse is set, the write itself reports failure.
            override fun writeDataByBle(gatt: BluetoothGatt?, s: UUID?, c: UUID?, data: ByteArray?) = writes.add(data!!) && !refuse
        }
        val thread = SendBleDataThread(op, object : OnThreadStateListener {
            override fun onStart(id: Long, name: String?) { states.add("start") }
            override fun onEnd(id: Long, name: String?) { states.add("end") }
        }).apply { start() }
        val callback = object : OnWriteDataCallback {
            override fun onBleResult(d: BluetoothDevice?, s: UUID?, c: UUID?, result: Boolean, data: ByteArray?) { results.add(result) }
        }
        val s = UUID(0, 1)
        val c = UUID(0, 2)
        fun written() = writes.poll(2, SECONDS)?.toList()
        // Reports a write outcome to the thread. The task carries fw rather than the packet and is
        // still accepted, so packet contents are not matched, while the characteristic UUID is
        // (see UUID(0, 3) below).
        fun result(status: Int, cu: UUID = c) = thread.wakeupSendThread(SendBleDataThread.BleSendTask(null, s, cu, fw, null).apply { this.status = status })

        assertTrue(thread.addSendTask(null, s, c, byteArrayOf(1, 2, 3, 4, 5, 6), callback))
        assertEquals(listOf<Byte>(1, 2, 3, 4), written())
        // An outcome for another characteristic is ignored: no packet follows within 300 ms.
        result(0, UUID(0, 3))
        assertNull(writes.poll(300, MILLISECONDS))
        // A failed write makes the thread resend the same packet.
        result(BluetoothGatt.GATT_FAILURE)
        assertEquals(listOf<Byte>(1, 2, 3, 4), written())
        result(0)
        assertEquals(listOf<Byte>(5, 6), written())
        // The last packet is acknowledged, so the task's callback receives true.
        result(0)
        assertEquals(true, results.poll(2, SECONDS))

        refuse = true
        // Every write now fails at once and no outcome is reported. The task ends false after
        // three attempts, all still queued in writes.
        thread.addSendTask(null, s, c, byteArrayOf(7), callback)
        assertEquals(false, results.poll(2, SECONDS))
        assertEquals(3, writes.size)
        thread.stopThread()
        thread.join(2000)
        assertEquals(listOf("start", "end"), states)
        // Once stopThread has run, new tasks are refused.
        assertFalse(thread.addSendTask(null, s, c, byteArrayOf(8), callback))
    }

    @Test
    fun otaManagerFiltersPrefixAndMapsStates() {
        val manager = OTAManager(activity())
        val states = mutableListOf<Int>()
        manager.registerBluetoothCallback(object : BtEventCallback() {
            override fun onConnection(device: BluetoothDevice, status: Int) { states += status }
        })
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(headset.address)
        // GATT states connected, connecting, disconnecting, disconnected
        listOf(2, 1, 3, 0).forEach { manager.onBleConnection(device, it) }
        // Mapped to the callback's codes: connected 2 to 1, connecting 1 to 3, disconnecting 3 to
        // 0 and disconnected 0 to 0.
        assertEquals(listOf(1, 3, 0, 0), states)

        // Packets starting with these 7 bytes are not passed on to the stub. The stub logs every
        // packet it receives, so the log shows what got through.
        val prefix = listOf(0xFE, 0xDC, 0xBA, 0x80, 0xC2, 0x00, 0x13).map { it.toByte() }.toByteArray()
        manager.onBleDataNotification(device, prefix + 1)
        manager.onBleDataNotification(device, prefix.copyOf(6))
        manager.onBleDataNotification(device, prefix.copyOf().also { it[6] = 0x14 } + 1)
        // The first packet carries the full prefix and is dropped. The 6-byte one is too short to
        // match, and the third differs in its 7th byte (0x14), so both reach the stub.
        assertEquals(listOf("[RX] 6 bytes", "[RX] 8 bytes"), ShadowLog.getLogsForTag("BluetoothOTAManager").map { it.msg })
    }
}
