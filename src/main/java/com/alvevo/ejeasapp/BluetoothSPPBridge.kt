/*
 * Exposes the BluetoothSPPManager singleton to Dart. Commands arrive on
 * "bluetooth_spp_method_channel" and are mapped one-to-one onto manager calls. The data event
 * channel is handed to the manager so it can stream to Dart. The manager also receives its own
 * MethodChannel on the same name, which lets it call into Dart. The command handler is installed
 * before initialize runs.
 */
package com.alvevo.ejeasapp

import android.app.Activity
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class BluetoothSPPBridge (private val flutterEngine: FlutterEngine,private val context: Activity) {
    /**
     * These names must match the channel names used on the Dart side.
     */
    private val channel = "bluetooth_spp_method_channel"
    private val data_channel = "bluetooth_spp_data_channel"

    init {
        setupMethodChannel()
        setupEventChannel()
        // This second instance shares the name and messenger but sets no handler, so the handler
        // installed in setupMethodChannel stays active. The manager uses this instance for calls
        // toward Dart.
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,channel)
        BluetoothSPPManager.initialize(context, methodChannel)
    }

    private fun setupMethodChannel() {
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channel)
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "startScanning" -> {
                    // The call is answered right away; scanning itself continues inside the
                    // manager.
                    BluetoothSPPManager.startScanning()
                    result.success("startScanning_back")
                }
                "stopScanning" -> {
                    BluetoothSPPManager.stopScanning()
                    result.success("stopScanning_back")
                }
                "connectDevice" -> {
                    val deviceAddress = call.argument<String>("deviceAddress")
                    if (deviceAddress != null) {
                        // The reply is deferred until the manager invokes one of these callbacks.
                        // One of them must fire exactly once, or the Dart future never completes
                        // or the reply errors.
                        BluetoothSPPManager.connect(deviceAddress,
                            onSuccess = {
                                result.success("Connected successfully")
                            },
                            onError = {errorMessage ->
                                result.error("CONNECTION_FAILED", errorMessage, null)
                            })
                    } else {
                        result.error("INVALID_ARGUMENT", "Device address is null", null)
                    }
                }
                "disconnectDevice" -> {
                    BluetoothSPPManager.disconnect()
                    result.success("disconnectDevice_back")
                }
                "sendData" -> {
                    // The standard codec delivers a Dart Uint8List as a ByteArray; any other type
                    // or a missing key fails this check.
                    val data = call.argument<ByteArray>("data")
                    if (data != null) {
                        // The reply is sent as soon as sendData returns.
                        BluetoothSPPManager.sendData(data)
                        result.success("Data sent successfully")
                    } else {
                        result.error("INVALID_ARGUMENT", "Data is null", null)
                    }
                }
                "getBondedDevices"->{
                    // The reply is whatever list the manager passes to this callback.
                    BluetoothSPPManager.getBondedDevices(callback = { bindList ->
                        result.success(bindList)
                    })
                }
                "removeBond"->{
                    val deviceAddress = call.argument<String>("deviceAddress")
                    if (deviceAddress != null) {
                        Log.d("SPPManager", "removeBond mac："+deviceAddress)
                        // Errors carry the fixed code "removeBond error" and no message, because
                        // the callback's argument is not used.
                        BluetoothSPPManager.removeBond(deviceAddress,
                            onSuccess = {
                                result.success("removeBond successfully")
                            },
                            onError = {
                                result.error("removeBond error", null, null)
                            })
                    } else {
                        result.error("INVALID_ARGUMENT", "Device address is null", null)
                    }
                }

                "connectA2dp"->{
                    val deviceAddress = call.argument<String>("deviceAddress")
                    if (deviceAddress != null) {
                        // Only a missing address produces an error here; the reply does not depend
                        // on the outcome of connectA2dp.
                        BluetoothSPPManager.connectA2dp(deviceAddress)
                        result.success("Data sent successfully")
                    }else{
                        result.error("INVALID_ARGUMENT", "Device address is null", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun setupEventChannel() {
        val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, data_channel)
        // The manager owns the stream handler for this channel, so the data it emits flows through
        // the manager.
        BluetoothSPPManager.setupEventChannel(eventChannel)
    }
}
