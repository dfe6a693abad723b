/*
 * Hosts the Flutter UI and wires native features to Dart. When the engine is configured, it
 * constructs each bridge with the engine and this activity. Each bridge registers its own channel
 * handlers on the engine's messenger, and those registrations keep the unstored bridges alive.
 * Runtime permission results are forwarded to requestPermissionsBridge. The ActivityAware
 * callbacks keep the activity field set while attached and cleared while detached.
 */
package com.alvevo.ejeasapp

import android.app.Activity
import com.alvevo.ejeasapp.jl_ota.JLOtaFuncManager
import com.alvevo.ejeasapp.locationService.LocationServiceBridge
import com.alvevo.ejeasapp.microphoneServer.MicrophoneServerBridge
import com.alvevo.ejeasapp.phoneState.PhoneStateMethodChannel
import com.alvevo.ejeasapp.share.ShareFlutterMethodChannel
import com.alvevo.ejeasapp.viewcontrollerBridge.ViewControllerBridge
import com.alvevo.ejeasapp.waveManager.WaveFlutterMethodChannel
import com.alvevo.ejeasapp.whisper.WhisperMethodChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class MainActivity: FlutterActivity(), ActivityAware  {
    private var activity: Activity? = null
    private var microphoneServerBridge: MicrophoneServerBridge? = null
    private var locationServiceBridge: LocationServiceBridge? = null
    private var phoneStateMethodChannel: PhoneStateMethodChannel? = null
    /**
     * lateinit: this is assigned only in configureFlutterEngine and must be assigned before any
     * permission result arrives.
     */
    private lateinit var requestPermissionsBridge: RequestPermissionsBridge;

    override fun configureFlutterEngine(flutterEngine : FlutterEngine) {
        // The superclass call runs first so the engine is fully set up before the bridges attach
        // channels to it.
        super.configureFlutterEngine(flutterEngine)
        println("[XDebug] [MainActivity] ------------------------------configureFlutterEngine");

        // All constructors share one try, so a throw in any of them stops every constructor after
        // it from running.
        try{
            ViewControllerBridge(flutterEngine,this)
            // Hands this activity to the OTA manager as its context, without creating a channel
            // here.
            JLOtaFuncManager.updateContext(this)
            WaveFlutterMethodChannel(flutterEngine, this)
            ShareFlutterMethodChannel(flutterEngine,this)
            WhisperMethodChannel(flutterEngine,this)
            AndroidTestBridge(flutterEngine);
            BluetoothSPPBridge(flutterEngine,this)
            // This is the only bridge that the activity later calls directly, in
            // onRequestPermissionsResult.
            requestPermissionsBridge  = RequestPermissionsBridge(flutterEngine,this)
            microphoneServerBridge = MicrophoneServerBridge(this, flutterEngine)
            locationServiceBridge = LocationServiceBridge(this, flutterEngine)
            phoneStateMethodChannel = PhoneStateMethodChannel(this, flutterEngine)
            ApkInstallMethodChannel(flutterEngine,this);
            NotificationSettingsChannel(this, flutterEngine)
            MicMonitorChannel(this, flutterEngine)
        }catch (e:Exception){
            println("[XDebug] [MainActivity] [Error] --------------configureFlutterEngine："+e);
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,permissions: Array<out String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results are passed on unchanged, so the bridge matches them to its own request
        // codes.
        requestPermissionsBridge.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
