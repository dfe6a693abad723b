package com.alvevo.ejeasapp

import android.Manifest.permission.*
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.*
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.telephony.TelephonyManager.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private val h = AppHarness()
    private val am = h.activity.getSystemService(AudioManager::class.java)!!
    private val perms = "request_permissions_channel"

    private fun methods(ch: String) = h.dart.sentOn(ch).map { it.method }

    @Test
    fun testFunc1() {
        val sizes = mutableListOf<Int>()
        val times = mutableListOf<Long>()
        h.dart.addDartListener { sizes.add((it.value as List<*>).size); times.add(System.currentTimeMillis()) }
        val r = h.call("test_method_channel", "testFunc1")
        assertTrue(h.waitFor(8000) { r.kind != null })
        assertEquals("success back:success", r.toString())
        assertEquals(listOf(1, 2, 3, 4, 5), sizes)
        assertTrue(times.last() - times.first() > 3500)
        assertEquals(List(5) { "test_onDevicesFound" }, methods("test_method_channel"))
    }

    @Test
    fun searchMicDevice() {
        assertEquals("success No Bluetooth SCO device found", h.call("waveFlutterMethodChannel", "SearchMicDevice").toString())
        shadowOf(am).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()))
        assertEquals("success Bluetooth SCO device found and activated", h.call("waveFlutterMethodChannel", "SearchMicDevice").toString())
        assertTrue(am.isBluetoothScoOn)
    }

    /** Asks without the permission (the manifest grants these) and answers the request with grants. */
    private fun ask(method: String, code: Int, vararg grants: Int): String {
        shadowOf(h.activity.application).denyPermissions(FOREGROUND_SERVICE_MICROPHONE, FOREGROUND_SERVICE_LOCATION)
        val r = h.call(perms, method)
        assertNull(r.kind)
        val asked = shadowOf(h.activity).lastRequestedPermission
        assertEquals(code, asked.requestCode)
        // The system's answer, as the permission screen's result (a cancelled request gives empty arrays)
        shadowOf(h.activity).receiveResult(shadowOf(h.activity).nextStartedActivity, -1, Intent()
            .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions.sliceArray(grants.indices))
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
        return r.toString()
    }

    @Test
    fun permissionsAreRequestedAndAnswered() {
        assertEquals("success true", ask("requestMicrophonePermission", 100, 0))
        assertEquals("success true", ask("requestLocationPermission", 101, 0, 0, 0))
        assertEquals(listOf("onPermissionGranted", "onLocationPermissionGranted"), methods(perms))
        h.grant(FOREGROUND_SERVICE_MICROPHONE, FOREGROUND_SERVICE_LOCATION)
        assertEquals("success true", h.call(perms, "requestMicrophonePermission").toString())
        assertEquals("success true", h.call(perms, "requestLocationPermission").toString())
    }

    @Test
    fun emptyOrPartlyDeniedPermissionResultsAreDenials() {
        assertEquals("success false", ask("requestMicrophonePermission", 100))
        assertEquals("success false", ask("requestLocationPermission", 101))
        assertEquals("success false", ask("requestLocationPermission", 101, 0, -1, 0))
        assertEquals(listOf("onPermissionDenied", "onLocationPermissionDenied", "onLocationPermissionDenied"), methods(perms))
    }

    @Test
    fun phoneStateEvents() {
        val ch = "com.alvevo.ejeasapp/phone_state"
        h.dart.listenFromDart(ch + "_events", null)
        val phone = { state: String, number: String? ->
            h.activity.sendBroadcast(Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state).putExtra(EXTRA_INCOMING_NUMBER, number))
            h.idle()
        }
        repeat(2) { assertEquals("success true", h.call(ch, "startListening").toString()) }
        phone(EXTRA_STATE_RINGING, "5550100")
        phone(EXTRA_STATE_OFFHOOK, null)
        phone(EXTRA_STATE_IDLE, null)
        repeat(2) { assertEquals("success true", h.call(ch, "stopListening").toString()) }
        phone(EXTRA_STATE_RINGING, "5550101")
        val events = h.dart.sentOn(ch + "_events").map { it.value as Map<*, *> }
        assertEquals(listOf("RINGING" to "5550100", "OFFHOOK" to null, "IDLE" to null), events.map { it["state"] to it["phoneNumber"] })
        assertTrue(events.all { it["timestamp"] is Long })
    }

    @Test
    fun installApk() {
        val install = { args: Map<String, String> -> h.call("com.alvevo.ejeasapp/install_apk", "installApk", args).toString() }
        assertEquals("error INVALID_ARGUMENT: APK path is null", install(mapOf()))
        val apk = File(h.activity.cacheDir, "u.apk")
        assertEquals("error FILE_NOT_FOUND: APK file not found: $apk", install(mapOf("apkPath" to apk.path)))
        apk.writeText("apk")
        assertEquals("error NO_APP_FOUND: No app found to handle APK installation", install(mapOf("apkPath" to apk.path)))
        val installer = ComponentName("installer", "Installer")
        shadowOf(h.activity.packageManager).addActivityIfNotPresent(installer)
        shadowOf(h.activity.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/vnd.android.package-archive")
        })
        assertEquals("success success", install(mapOf("apkPath" to apk.path)))
        val started = shadowOf(h.activity).nextStartedActivity
        assertEquals("content://com.alvevo.ejeasapp.fileprovider/cache/u.apk", started.data.toString())
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertNotEquals(0, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun micUsedByOthersWhenTwoRecord() {
        val used = (0..2).map { n ->
            shadowOf(am).setActiveRecordingConfigurations(List(n) { shadowOf(am).createActiveRecordingConfiguration(it, 1, "p$it") }, false)
            h.call("com.alvevo.ejeasapp/mic_monitor", "isMicUsedByOthers").value
        }
        assertEquals(listOf(false, false, true), used)
    }
}
