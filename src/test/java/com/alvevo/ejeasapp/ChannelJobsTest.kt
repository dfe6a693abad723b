/*
 * Covers the remaining MainActivity channels: the test channel, the Bluetooth SCO microphone
 * search, runtime permission requests, phone-state events, APK installation and the microphone
 * monitor. Calls go through AppHarness, and their replies are compared as text. Permission
 * requests that open the system dialog are answered by ask, which feeds a result back to the
 * activity as the system would. The tests also read what Dart received on each channel.
 */
package com.alvevo.ejeasapp

import android.Manifest.permission.*
import android.content.*
import android.content.Intent.*
import android.content.pm.PackageManager.*
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioManager
import android.os.Build
import android.telephony.TelephonyManager.*
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private val h = AppHarness()
    private val am = h.activity.getSystemService(AudioManager::class.java)!!
    private val perms = "request_permissions_channel"

    /**
     * Reads the reply right away without waiting, so it suits only calls the test expects to be
     * answered at once.
     */
    private fun call(ch: String, m: String, a: Any? = null) = h.call(ch, m, a).toString()

    @Test
    fun testFunc1() {
        val got = mutableListOf<String>()
        // Records each message sent to Dart as its method name plus the size of its list argument.
        h.dart.addDartListener { got.add("${it.method} ${(it.value as List<*>).size}") }
        val r = h.call("test_method_channel", "testFunc1")
        assertFalse(h.waitFor(3900) { r.kind != null })
        // The reply is not expected within 3.9 s but is expected within the next 4 s. By then Dart
        // has seen five test_onDevicesFound calls, with lists of size 1 to 5.
        assertTrue(h.waitFor(4000) { r.kind != null })
        assertEquals("success back:success", r.toString())
        assertEquals((1..5).map { "test_onDevicesFound $it" }, got)
    }

    @Test
    fun searchMicDevice() {
        val search = { call("waveFlutterMethodChannel", "SearchMicDevice") }
        assertEquals("success No Bluetooth SCO device found", search())
        shadowOf(am).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(TYPE_BLUETOOTH_SCO).build()))
        assertEquals("success Bluetooth SCO device found and activated", search())
        // Finding an SCO input device is also expected to turn Bluetooth SCO on.
        assertTrue(am.isBluetoothScoOn)
    }

    // Asks without the denied permissions; the system answers
    private fun ask(m: String, vararg grants: Int, denied: Array<String> = arrayOf(FOREGROUND_SERVICE_MICROPHONE, FOREGROUND_SERVICE_LOCATION)): String {
        shadowOf(h.activity.application).denyPermissions(*denied)
        val r = h.call(perms, m)
        // When no dialog was needed the reply is already there, and no result is fed back.
        if (r.kind != null) return r.toString()
        // Only the first grants.size requested names are answered. For example,
        // ask("requestLocationPermission", 0, 0, 0) answers three names, all as granted, where 0
        // is granted and -1 is denied.
        val names = shadowOf(h.activity).lastRequestedPermission.requestedPermissions.sliceArray(grants.indices)
        // -1 is Activity.RESULT_OK, and the names and results arrays travel in the extras the
        // activity reads.
        shadowOf(h.activity).receiveResult(shadowOf(h.activity).nextStartedActivity, -1, Intent()
            .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
        return r.toString()
    }

    @Test
    fun permissions() {
        assertEquals("success true", ask("requestMicrophonePermission", 0))
        assertEquals("success true", ask("requestLocationPermission", 0, 0, 0))
        // With everything granted beforehand, the location request is answered at once without a
        // dialog.
        h.grant(FOREGROUND_SERVICE_MICROPHONE, FOREGROUND_SERVICE_LOCATION, ACCESS_FINE_LOCATION)
        assertEquals("success true", call(perms, "requestLocationPermission"))
        // The list covers the whole test, so it holds one granted notice for the microphone and
        // one for location.
        assertEquals(listOf("onPermissionGranted", "onLocationPermissionGranted"), h.dart.sentOn(perms).map { it.method })
    }

    @Test
    fun permissionDenials() {
        // A result with no names answered is treated as a denial.
        assertEquals("success false", ask("requestLocationPermission"))
        // One denial among three answers is enough to fail the location request.
        assertEquals("success false", ask("requestLocationPermission", 0, -1, 0))
        assertEquals(List(2) { "onLocationPermissionDenied" }, h.dart.sentOn(perms).map { it.method })
    }

    @Test
    fun runtimePermissionsAskedAtEveryLevel() {
        val runtime = arrayOf(RECORD_AUDIO, ACCESS_FINE_LOCATION)
        h.grant(FOREGROUND_SERVICE_MICROPHONE, FOREGROUND_SERVICE_LOCATION)
        try {
            // Each triple gives an SDK level and the answers for the microphone and location
            // dialogs, each with one runtime permission denied. At 35 the microphone dialog has
            // two names and the location dialog three, while at 33 they have one and two.
            for ((sdk, mic, location) in listOf(Triple(35, intArrayOf(0, -1), intArrayOf(0, -1, 0)), Triple(33, intArrayOf(-1), intArrayOf(-1, 0)))) {
                // SDK_INT is patched by reflection, and the finally block puts back 35, the level
                // the other tests run at.
                setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
                assertEquals("success false", ask("requestMicrophonePermission", *mic, denied = runtime))
                assertEquals("success false", ask("requestLocationPermission", *location, denied = runtime))
            }
        } finally {
            setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun phoneState() {
        val ch = "com.alvevo.ejeasapp/phone_state"
        h.dart.listenFromDart(ch + "_events", null)
        val calls = listOf(EXTRA_STATE_RINGING to "5550100", EXTRA_STATE_OFFHOOK to null, EXTRA_STATE_IDLE to null)
        val phone = { (state, number): Pair<String, String?> ->
            h.activity.sendBroadcast(Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state).putExtra(EXTRA_INCOMING_NUMBER, number))
            h.idle()
        }
        // Repeated starts and stops must each still answer true.
        repeat(2) { assertEquals("success true", call(ch, "startListening")) }
        calls.forEach(phone)
        repeat(2) { assertEquals("success true", call(ch, "stopListening")) }
        phone(calls[0])
        // Exactly the three states sent while listening arrive, once each. So the second start
        // does not double events, and the ringing sent after stopping is not delivered.
        assertEquals(calls, h.dart.sentOn(ch + "_events").map { (it.value as Map<*, *>).run { get("state") to get("phoneNumber") } })
    }

    @Test
    fun installApk() {
        val apk = File(h.activity.cacheDir, "u.apk")
        val install = { path: String? -> call("com.alvevo.ejeasapp/install_apk", "installApk", mapOf("apkPath" to path)) }
        assertEquals("error INVALID_ARGUMENT: APK path is null", install(null))
        // The file is checked for existence before any installer is looked up.
        assertEquals("error FILE_NOT_FOUND: APK file not found: $apk", install(apk.path))
        apk.writeText("apk")
        assertEquals("error NO_APP_FOUND: No app found to handle APK installation", install(apk.path))
        val installer = ComponentName("i", "I")
        val pm = shadowOf(h.activity.packageManager).apply { addActivityIfNotPresent(installer) }
        // Registers a placeholder activity that accepts VIEW of the APK MIME type over the content
        // scheme, so that resolving the install intent finds a handler.
        pm.addIntentFilterForActivity(installer, IntentFilter(ACTION_VIEW, "application/vnd.android.package-archive").apply {
            addCategory(CATEGORY_DEFAULT)
            addDataScheme("content")
        })
        assertEquals("success success", install(apk.path))
        val started = shadowOf(h.activity).nextStartedActivity
        assertEquals("$ACTION_VIEW content://com.alvevo.ejeasapp.fileprovider/cache/u.apk", "${started.action} ${started.data}")
        // The installer must get read access to the content URI.
        assertNotEquals(0, started.flags and FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun micMonitor() {
        val used = (0..2).map { n ->
            shadowOf(am).setActiveRecordingConfigurations(List(n) { shadowOf(am).createActiveRecordingConfiguration(it, 1, "p$it") }, false)
            h.call("com.alvevo.ejeasapp/mic_monitor", "isMicUsedByOthers").value
        }
        // The microphone is reported as used by others only when two recording configurations are
        // active, not with zero or one.
        assertEquals(listOf(false, false, true), used)
    }
}
