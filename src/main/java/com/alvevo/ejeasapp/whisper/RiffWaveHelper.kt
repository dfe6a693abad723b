/*
 * Converts between WAV files and sample arrays for speech recognition. decodeWaveFile reads the
 * whole file, takes the channel count from the header, skips a fixed 44-byte header and turns
 * 16-bit little-endian samples into floats in [-1, 1], averaging pairs for stereo. encodeWaveFile
 * writes the header built by headerBytes for mono 16 kHz 16-bit PCM, then the samples in
 * little-endian order.
 */
package com.alvevo.ejeasapp.whisper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun decodeWaveFile(file: File): FloatArray {
    val baos = ByteArrayOutputStream()
    file.inputStream().use { it.copyTo(baos) }
    val buffer = ByteBuffer.wrap(baos.toByteArray())
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    // Offset 22 of the standard WAV header holds the channel count.
    val channel = buffer.getShort(22) // Number of channels
    // Samples are read from byte 44 on, so the input must use the plain 44-byte header layout.
    buffer.position(44) // Skip the header
    // The short view keeps the buffer's little-endian order and covers only the bytes after
    // position 44; a trailing odd byte is dropped.
    val shortBuffer = buffer.asShortBuffer()
    val shortArray = ShortArray(shortBuffer.limit())
    shortBuffer.get(shortArray)
    // The output has one float per frame. For example, 32000 stereo shorts give 16000 floats, and
    // a pair (16384, 0) becomes 16384/32767/2 ≈ 0.25. A mono value of -32768 gives about -1.00003,
    // which is clamped to -1.
    return FloatArray(shortArray.size / channel) { index ->
        if (channel == 1.toShort()) {
            (shortArray[index] / 32767.0f).coerceIn(-1f..1f)
        } else {
            ((shortArray[2 * index] + shortArray[2 * index + 1]) / 32767.0f / 2.0f).coerceIn(
                -1f..1f
            )
        }
    }
}

@Throws(IOException::class)
fun encodeWaveFile(file: File, data: ShortArray) {
    // The total length is the sample bytes plus the 44 header bytes. For example, 16000 samples
    // give 32044, so the RIFF size is 32036 and the data size is 32000.
    file.outputStream().use { out ->
        out.write(headerBytes(data.size * 2 + 44))

        // multiply by 2 because a short takes two bytes
        val dataBuffer = ByteBuffer.allocate(data.size * 2)
        dataBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Writing through the short view fills dataBuffer's backing array, which array() then
        // returns whole.
        dataBuffer.asShortBuffer().put(data)

        out.write(dataBuffer.array())
    }
}

private fun headerBytes(totalLength: Int): ByteArray {
    // Keeps both size fields in the header from going negative.
    require(totalLength >= 44)

    // WAVE(RIFF) header + data header
    val headerBuffer = ByteBuffer.allocate(44)
    headerBuffer.order(ByteOrder.LITTLE_ENDIAN)
    headerBuffer.put('R'.code.toByte())
    headerBuffer.put('I'.code.toByte())
    headerBuffer.put('F'.code.toByte())
    headerBuffer.put('F'.code.toByte())
    // The RIFF chunk size leaves out the 8 bytes of the "RIFF" id and this size field.
    headerBuffer.putInt(totalLength - 8)
    headerBuffer.put('W'.code.toByte())
    headerBuffer.put('A'.code.toByte())
    headerBuffer.put('V'.code.toByte())
    headerBuffer.put('E'.code.toByte())
    headerBuffer.put('f'.code.toByte())
    headerBuffer.put('m'.code.toByte())
    headerBuffer.put('t'.code.toByte())
    headerBuffer.put(' '.code.toByte())
    // fmt chunk length is 16 for PCM; format 1 means PCM; then one channel.
    headerBuffer.putInt(16)
    headerBuffer.putShort(1.toShort())
    headerBuffer.putShort(1.toShort())
    // 16000 Hz sample rate; byte rate 16000 × 1 channel × 2 bytes = 32000; block align 2; 16 bits
    // per sample.
    headerBuffer.putInt(16000)
    headerBuffer.putInt(32000)
    headerBuffer.putShort(2.toShort())
    headerBuffer.putShort(16.toShort())
    headerBuffer.put('d'.code.toByte())
    headerBuffer.put('a'.code.toByte())
    headerBuffer.put('t'.code.toByte())
    headerBuffer.put('a'.code.toByte())
    // data chunk size is the number of sample bytes only.
    headerBuffer.putInt(totalLength - 44)
    // Rewinds so get copies the 44 written bytes from the start.
    headerBuffer.position(0)

    val header = ByteArray(headerBuffer.limit())
    headerBuffer.get(header)
    return header
}
