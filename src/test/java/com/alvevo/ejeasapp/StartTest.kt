/*
 * Checks that starting the app registers exactly the listed Flutter method channels and event
 * channels with the Dart side.
 */
package com.alvevo.ejeasapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun everyBridgeRegistersItsChannel() {
        // AppHarness() alone starts the app, and no call is made before the channels are read.
        // Each kind is compared with its full expected set, so a channel that is added, missing or
        // registered as the other kind fails.
        val dart = AppHarness().dart
        assertEquals(
            sortedSetOf(
                "ViewControllerFlutterMethodChannel", "bluetooth_spp_method_channel", "com.alvevo.ejeasapp/install_apk",
                "com.alvevo.ejeasapp/location_service", "com.alvevo.ejeasapp/mic_monitor",
                "com.alvevo.ejeasapp/microphone_server", "com.alvevo.ejeasapp/notification_settings",
                "com.alvevo.ejeasapp/phone_state", "request_permissions_channel", "shareFlutterMethodChannel",
                "test_method_channel", "waveFlutterMethodChannel"
            ),
            dart.methodChannels()
        )
        assertEquals(
            sortedSetOf(
                "OTAProgressEventChannel", "WhisperMethodChannel", "bluetooth_spp_data_channel",
                "com.alvevo.ejeasapp/phone_state_events"
            ),
            dart.eventChannels()
        )
    }
}
