package com.alvevo.ejeasapp.tool

object BluetoothUtils {
    // 前 length 个字节转为十六进制字符串
    fun byte2HexStr(bytes: ByteArray, length: Int): String =
        bytes.take(length).joinToString("") { "%02X".format(it) }
}
