package com.alvevo.ejeasapp

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import standin.Headset
import standin.JieliHeadset
import standin.speakGaia

/**
 * The start: runs MainActivity and plays Dart from a calls file (-Dcalls=FILE, else example.calls),
 * one step a line, printing each reply, error, notImplemented, invokeMethod and event as it comes.
 *   call CHANNEL METHOD [json]   listen CHANNEL [json]   cancel CHANNEL   wait MS
 * Host steps: headset (the stand-in headset nearby, its SPP link served), found (it turns up in the
 * running discovery), bb HEX (it sends a BB frame), file NAME SIZE (a file for the app in its Flutter
 * documents folder), gaia NAME (the headset takes the Qualcomm upgrade to that file over SPP), jieli
 * (the stand-in JieLi headset connected over BLE, as the BLE plugin does it), answer granted|denied (the
 * open permission dialog), ring STATE [NUMBER] (a phone state broadcast). Strings "hex:..." are Uint8List.
 */
@RunWith(RobolectricTestRunner::class)
class DartExample {
    private val app by lazy { AppHarness() }
    private val headset = Headset()
    private val jieliHeadset = JieliHeadset()
    private val pending = mutableListOf<Pair<String, BinaryMessenger.Reply>>()

    @Test
    fun run() {
        val path = System.getProperty("calls")
        val lines = if (path != null) {
            (File(path).takeIf { it.exists() } ?: File("..", path)).readLines()
        } else {
            javaClass.getResource("/example.calls")!!.readText().lines()
        }
        app.dart.addDartListener { println("<- ${it.channel} ${it.kind} ${it.method ?: ""} ${show(it.value)}") }
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            step(line.split(Regex("\\s+"), limit = if (line.startsWith("listen ")) 3 else 4))
        }
        pass(200)
        pending.forEach { println("<- no reply yet to ${it.first}") }
    }

    private fun step(w: List<String>) {
        when (w[0]) {
            "call" -> {
                pending.add("${w[1]} ${w[2]}" to app.dart.callFromDart(w[1], w[2], w.getOrNull(3)?.let { json(it) }))
            }
            "listen" -> pending.add("${w[1]} listen" to app.dart.listenFromDart(w[1], w.getOrNull(2)?.let { json(it) }))
            "cancel" -> app.dart.cancelFromDart(w[1], null)
            "wait" -> pass(w[1].toLong())
            "headset" -> app.serveSpp(headset)
            "found" -> if (app.sppAdapter.isDiscovering) {
                app.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, app.headsetNearby(headset)))
            } else {
                println("<- no discovery is running")
            }
            "bb" -> headset.sendBB(hex(w[1]))
            "file" -> flutterFile(w[1]).apply {
                parentFile!!.mkdirs()
                writeBytes(ByteArray(w[2].toInt()) { it.toByte() })
            }
            "gaia" -> headset.speakGaia(flutterFile(w[1]).readBytes())
            "jieli" -> app.connectJieli(jieliHeadset)
            "answer" -> answer(w[1] == "granted")
            "ring" -> app.activity.sendBroadcast(
                Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, w[1])
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, w.getOrNull(2))
            )
            else -> println("?? unknown step ${w[0]}")
        }
        pass(0)
    }

    /** Answers the open permission dialog as the system does: a denial leaves what was granted granted. */
    private fun answer(grant: Boolean) {
        if (!ReflectionHelpers.getField<Boolean>(app.activity, "mHasCurrentPermissionsRequest")) {
            return println("<- no permission dialog is open")
        }
        val names = shadowOf(app.activity).lastRequestedPermission.requestedPermissions
        if (grant) app.grant(*names)
        val results = names.map { app.activity.checkSelfPermission(it) }.toIntArray()
        shadowOf(app.activity).receiveResult(
            app.activity.packageManager.buildRequestPermissionsIntent(names), Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        )
    }

    private fun flutterFile(name: String) = File("data/user/0/com.alvevo.ejeasapp/app_flutter/$name")

    /** Lets the app's threads run and the main looper's clock go on, in steps of 50 ms. */
    private fun pass(ms: Long) {
        var left = ms
        do {
            Thread.sleep(minOf(left, 50))
            app.idleFor(minOf(left, 50))
            left -= 50
            pending.filter { it.second.kind != null }.forEach {
                pending.remove(it)
                val reply = it.second
                println("<- reply ${it.first}: " + if (reply.kind == "success") "success ${show(reply.value)}" else "$reply")
            }
        } while (left > 0)
    }

    private fun json(text: String): Any? = value(JSONObject("{\"v\":$text}").get("v"))

    private fun value(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { value(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { value(v.get(it)) }
        is String -> if (v.startsWith("hex:")) hex(v.substring(4)) else v
        JSONObject.NULL -> null
        else -> v
    }

    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun show(v: Any?): String = when (v) {
        is ByteArray -> "hex:" + v.joinToString("") { "%02x".format(it) }
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
        else -> v.toString()
    }
}
