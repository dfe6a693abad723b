/*
 * Checks three smaller channel bridges of MainActivity: file sharing, the microphone and location
 * foreground services, and the notification settings channel. Each test sends a Dart call through
 * AppHarness and reads the reply's value or error code. It then inspects the activities or
 * services that the call started, through the Robolectric shadows.
 */
package com.alvevo.ejeasapp

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.provider.Settings
import com.alvevo.ejeasapp.locationService.LocationService
import com.alvevo.ejeasapp.microphoneServer.MicrophoneService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh harness and activity.
     */
    private val h = AppHarness()
    private val share = "shareFlutterMethodChannel"
    private val notifications = h.activity.getSystemService(NotificationManager::class.java)!!

    @Test
    fun shareFileOpensTheShareSheetWithTheFile() {
        val file = File(h.activity.cacheDir, "rec.txt").apply { writeText("helmet") }
        assertEquals("success", h.call(share, "shareFile", mapOf("filePath" to file.path)).value)
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        val chooser = shadowOf(h.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // Masking the flags checks that the read grant is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.alvevo.ejeasapp.fileprovider/cache/rec.txt", uri.toString())
        // Reading the content URI back through the resolver shows that the file provider maps it
        // to the written cache file.
        assertEquals("helmet", h.activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun shareFileAnswersErrorsForAMissingPathOrFile() {
        assertEquals("INVALID_ARGUMENT", h.call(share, "shareFile", mapOf<String, Any>()).errorCode)
        // A missing argument and a missing file are answered with different error codes.
        assertEquals("FILE_NOT_FOUND", h.call(share, "shareFile", mapOf("filePath" to "/no/such.txt")).errorCode)
    }

    @Test
    fun servicesRunInTheForegroundWithTheirTypeThenStop() {
        val app = shadowOf(h.activity.application)
        for ((channel, cls, type) in listOf(
            Triple("com.alvevo.ejeasapp/microphone_server", MicrophoneService::class.java, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE),
            Triple("com.alvevo.ejeasapp/location_service", LocationService::class.java, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        )) {
            assertEquals(true, h.call(channel, "startService").value)
            val intent = app.nextStartedService
            // Robolectric does not run a started service, so the test builds it from the captured
            // intent. startCommand(0, 1) passes flags 0 and start id 1, which runs onStartCommand
            // and lets the service enter the foreground.
            val service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get()
            assertEquals(type, service.foregroundServiceType)
            val notification = shadowOf(service).lastForegroundNotification
            // A foreground notification on Android 8 and later needs an existing channel, so the
            // channel it names must have been created.
            assertNotNull(notifications.getNotificationChannel(notification.channelId))
            assertEquals(true, h.call(channel, "stopService").value)
            // stopService is expected to stop the same component that startService started.
            assertEquals(intent.component, app.nextStoppedService.component)
        }
    }

    @Test
    fun notificationSettingsAnswersEnabledAndOpensTheAppsScreen() {
        val channel = "com.alvevo.ejeasapp/notification_settings"
        assertEquals(true, h.call(channel, "areNotificationsEnabled").value)
        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals(false, h.call(channel, "areNotificationsEnabled").value)
        h.call(channel, "openNotificationSettings")
        val intent = shadowOf(h.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        // The settings intent must name the app's own package so that the app's own notification
        // screen opens.
        assertEquals("com.alvevo.ejeasapp", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
