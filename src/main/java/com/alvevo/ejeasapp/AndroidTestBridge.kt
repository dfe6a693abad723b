/*
 * Answers the "testFunc1" call on "test_method_channel" by producing five made-up devices, one per
 * second, and then completing the call. A Timer thread builds a growing device list, and each
 * snapshot of it is posted to the main looper and pushed to Dart as "test_onDevicesFound". After
 * the fifth push, the original call result gets "back:success", so Dart receives five updates
 * before the call returns.
 */
package com.alvevo.ejeasapp

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.Timer
import java.util.TimerTask

class AndroidTestBridge (flutterEngine: FlutterEngine) {
    private val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "test_method_channel")

    init {
        methodChannel.setMethodCallHandler { call, result ->
            if (call.method == "testFunc1") {
                Log.d("XDebug","1-------------------------------testFunc1");
                testFunc1(result)
            } else {
                result.notImplemented()
            }
        }
    }

    private fun testFunc1(result: MethodChannel.Result) {
        // Channel calls and results are delivered on the main thread, so timer-thread work goes
        // back through this handler.
        val handler = Handler(Looper.getMainLooper())
        val deviceList = mutableListOf<List<String>>()
        val timer = Timer()
        var count = 0

        timer.schedule(object : TimerTask() {
            override fun run() {
                // The counter is padded to two digits for the address, so tick 3 gives
                // "Test_Device_3" and "00:11:22:33:44:03".
                count++
                val device = listOf("Test_Device_$count", "00:11:22:33:44:${count.toString().padStart(2, '0')}")
                deviceList.add(device)
                // A copy: this thread adds to the list while an earlier send may still be encoding it.
                val devices = deviceList.toList()

                handler.post {
                    methodChannel.invokeMethod("test_onDevicesFound", devices)
                }

                // Cancelling stops later ticks, and the result is answered only once, after the
                // fifth list has been posted.
                if (count >= 5) {
                    timer.cancel()
                    handler.post {
                        result.success("back:success")
                    }
                }
            }
        }, 0, 1000)
    }

}
