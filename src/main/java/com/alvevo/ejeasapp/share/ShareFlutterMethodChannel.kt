package com.alvevo.ejeasapp.share

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Handles the "shareFlutterMethodChannel" platform channel: "shareFile" opens the system share sheet
 * for one file, passed to the receiving app through the FileProvider.
 */
class ShareFlutterMethodChannel(flutterEngine: FlutterEngine, private val activity: Activity) {
    private val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "shareFlutterMethodChannel")

    init {
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "shareFile" -> {
                    val filePath = call.argument<String>("filePath")
                    if (filePath == null) {
                        result.error("INVALID_ARGUMENT", "File path is null", null)
                    } else if (!File(filePath).exists()) {
                        result.error("FILE_NOT_FOUND", "File not found: $filePath", null)
                    } else {
                        shareFile(File(filePath))
                        result.success("success")
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun shareFile(file: File) {
        val uri = FileProvider.getUriForFile(activity, "com.alvevo.ejeasapp.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = activity.contentResolver.getType(uri)
            // startActivity 会把 EXTRA_STREAM 转成 ClipData 并加上读权限，接收方才能读取该 content URI
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        activity.startActivity(Intent.createChooser(intent, "分享文件"))
    }
}
