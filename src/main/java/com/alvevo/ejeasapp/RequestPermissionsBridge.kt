/*
 * Lets Dart code ask for microphone or location permission over a method channel and get back a
 * boolean. Each request first checks the current grants and replies true at once if nothing is
 * missing. Otherwise it stores the pending Result in the field for that kind and asks the system.
 * The stored Result is answered only when handlePermissionResult is called with the matching
 * request code, which also invokes a granted or denied method back on the same channel. On API 34
 * and above, the foreground-service permission for that kind is checked and requested too.
 */
package com.alvevo.ejeasapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class RequestPermissionsBridge(private val flutterEngine: FlutterEngine,private val context: Activity) {
    /**
     * The channel name must match the one the Dart side opens, or no calls arrive.
     */
    private val CHANNEL = "request_permissions_channel"
    /**
     * handlePermissionResult uses this code to route a result to the microphone reply, and 101 to
     * route it to the location reply, so the two values must differ.
     */
    private val REQUEST_MICROPHONE_PERMISSION = 100
    private val REQUEST_LOCATION_PERMISSION = 101
    /**
     * Hold the pending reply of each permission kind, so that a microphone and a location request
     * made in quick succession are both answered.
     */
    private var callbackResult: MethodChannel.Result? = null
    private var locationCallbackResult: MethodChannel.Result? = null
    /**
     * Built at construction on the engine's messenger; the same channel handles incoming calls and
     * sends the outgoing onPermission… notifications.
     */
    private val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
    init {
        // Calls are dispatched by method name; any other name is answered with notImplemented.
        methodChannel.setMethodCallHandler { call, result ->
            if(call.method == "requestMicrophonePermission") {
                requestMicrophonePermission(result)
            } else if(call.method == "requestLocationPermission") {
                requestLocationPermission(result)
            } else {
                result.notImplemented()
            }
        }
    }
    private fun requestMicrophonePermission(result: MethodChannel.Result) {
        // 检查权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            ) {
                // Stored before prompting so the later result can answer it; a second microphone
                // call before that answer overwrites it, and only the latest Result gets the
                // reply.
                callbackResult = result
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, Manifest.permission.RECORD_AUDIO),
                    REQUEST_MICROPHONE_PERMISSION
                )
                Log.d("RequestPermissions", ">= 34 发起请求")
            } else {
                Log.d("RequestPermissions", ">= 34 拥有权限")
                // Already granted: the reply is immediate, nothing is stored and no channel
                // notification is sent.
                result.success(true)
            }
        } else if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callbackResult = result
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE_PERMISSION)
            Log.d("RequestPermissions", "< 34 发起请求")
        } else{
            Log.d("RequestPermissions", "< 34 直接拥有权限")
            result.success(true)
        }
    }

    // 请求位置权限
    private fun requestLocationPermission(result: MethodChannel.Result) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Either FOREGROUND_SERVICE_LOCATION or fine location missing prompts; fine and coarse
            // location are requested with it.
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                locationCallbackResult = result
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(Manifest.permission.FOREGROUND_SERVICE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION),
                    REQUEST_LOCATION_PERMISSION
                )
                Log.d("RequestPermissions", "位置权限 >= 34 发起请求")
            } else {
                Log.d("RequestPermissions", "位置权限 >= 34 拥有权限")
                result.success(true)
            }
        } else if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationCallbackResult = result
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION_PERMISSION
            )
            Log.d("RequestPermissions", "位置权限 < 34 发起请求")
        } else{
            Log.d("RequestPermissions", "位置权限 < 34 直接拥有权限")
            result.success(true)
        }
    }
    // 申请成功或失败回调
    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results with any other request code are ignored.
        if(requestCode == REQUEST_MICROPHONE_PERMISSION) {
            // An empty grantResults array counts as a denial, as does any requested permission
            // not granted.
            if(grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                Log.d("RequestPermissions", "麦克风权限 >= 34 发起请求-拒绝")
                // The safe call means that, with no stored Result, only the channel notification
                // below fires.
                callbackResult?.success(false)
                // Dart is told separately through invokeMethod with no arguments, in addition to
                // the reply.
                methodChannel.invokeMethod("onPermissionDenied",null)
            } else{
                Log.d("RequestPermissions", "麦克风权限 >= 34 发起请求-接收")
                callbackResult?.success(true)
                methodChannel.invokeMethod("onPermissionGranted",null)
            }
        } else if( requestCode == REQUEST_LOCATION_PERMISSION) {
            // Any one of the requested location permissions not granted counts as a denial. An
            // empty array (a cancelled request) counts as one denied permission.
            for(item in grantResults.takeIf { it.isNotEmpty() } ?: intArrayOf(PackageManager.PERMISSION_DENIED)) {
                if(item != PackageManager.PERMISSION_GRANTED) {
                    Log.d("RequestPermissions", "位置权限 >= 34 发起请求-拒绝")
                    locationCallbackResult?.success(false)
                    methodChannel.invokeMethod("onLocationPermissionDenied",null)
                    // Returning after the first denial keeps the reply and the notification to one
                    // each.
                    return
                }
            }
            Log.d("RequestPermissions", "位置权限 >= 34 发起请求-接收")
            locationCallbackResult?.success(true)
            methodChannel.invokeMethod("onLocationPermissionGranted",null)
        }
    }
}
