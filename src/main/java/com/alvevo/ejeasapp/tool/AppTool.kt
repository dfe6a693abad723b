package com.alvevo.ejeasapp.tool

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.IOException

object AppTool {
    // 文件的真实路径：file:// 直接取路径，content:// 查 _data 列；没有则返回 null
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index)
        }
        return null
    }

    // 把选中的文件复制到缓存目录 temp_file.ufw，失败返回 null
    fun copyToCache(context: Context, uri: Uri): File? {
        val file = File(context.cacheDir, "temp_file.ufw")
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { i -> file.outputStream().use { i.copyTo(it) } }
            file
        } catch (e: IOException) {
            null
        }
    }
}
