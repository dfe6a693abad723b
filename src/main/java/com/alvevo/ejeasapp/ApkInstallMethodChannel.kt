/*
 * Installs an APK file from a path sent by Dart over the "install_apk" channel. onMethodCall
 * checks the argument, and installApk checks that the file exists. It then builds a view intent
 * with the package-archive MIME type and starts it only if some activity resolves it. Each path
 * replies to the result exactly once: success when the installer is launched, and a distinct error
 * code otherwise. Success means the installer screen was started, not that installation finished.
 */
package com.alvevo.ejeasapp

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class ApkInstallMethodChannel(flutterEngine: FlutterEngine,
    private val activity: MainActivity) : MethodChannel.MethodCallHandler {

        companion object {
            /**
             * The Dart side must use this exact channel name.
             */
            private const val CHANNEL_NAME = "com.alvevo.ejeasapp/install_apk"
        }

        init {
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).setMethodCallHandler(this)
        }

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "installApk" -> {
                    // A missing "apkPath" key yields null and is reported as INVALID_ARGUMENT.
                    val apkPath = call.argument<String>("apkPath")
                    if (apkPath != null) {
                        installApk(apkPath, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "APK path is null", null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        private fun installApk(apkPath: String, result: MethodChannel.Result) {
            try {
                val file = File(apkPath)
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "APK file not found: $apkPath", null)
                    return
                }

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The caller may not be an activity task, so the intent is started in a new
                    // task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(
                        activity,
                        "com.alvevo.ejeasapp.fileprovider",
                        file
                    )
                } else {
                    Uri.fromFile(file)
                }

                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                // Without this grant the installer could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // 检查是否有应用能处理此Intent
                val pm = activity.packageManager
                // Checking first avoids ActivityNotFoundException and gives Dart a specific
                // NO_APP_FOUND code.
                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    activity.startActivity(intent)
                    result.success("success")
                } else {
                    result.error("NO_APP_FOUND", "No app found to handle APK installation", null)
                }
            } catch (e: Exception) {
                // Failures such as FileProvider rejecting a path outside its configured roots end
                // up here as INSTALL_ERROR.
                result.error("INSTALL_ERROR", "Failed to install APK: ${e.message}", null)
            }
        }
    }
