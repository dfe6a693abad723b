/*
 * Holds one Whisper context loaded from a bundled asset and uses it to transcribe WAV files.
 * loadModel must run first; until it succeeds, or after release, transcribeAudioFile returns the
 * fallback string. Decoding is done on the IO dispatcher through decodeWaveFile.
 */
package com.alvevo.ejeasapp.whisper

import android.content.Context
import android.util.Log

import com.whispercpp.whisper.WhisperContext

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 class WhisperManager(private val context: Context) {
   private var whisperContext: WhisperContext? = null

     @Throws(IOException::class)
     suspend fun loadModel() {
      val modelsList = context.assets.list("models/")
      // assets.list may return null, and "== true" treats that the same as a missing model, which
      // leaves the context null and only logs.
      if (modelsList?.contains("ggml-tiny.bin") == true) {
          // 只加载 ggml-tiny.bin
          Log.d("XDebug", "[XDebug] [] 加载 ggml-tiny.bin")
          whisperContext = WhisperContext.createContextFromAsset(context.assets, "models/ggml-tiny.bin")
      } else {
          Log.d("XDebug", "[XDebug] [Error] ggml-tiny.bin 模型不存在！")
      }
    }

     // 解析音频文件
     suspend fun transcribeAudioFile(filePath: String): String {
         val file = File(filePath)
         // A missing file throws IllegalArgumentException instead of returning the fallback
         // string.
         require(file.exists()) { "Audio file does not exist: $filePath" }

         val samples = readAudioSamples(file)
         // A null context gives "Transcription failed" rather than an exception.
         return whisperContext?.transcribeData(samples, false) ?: "Transcription failed"
     }

   private suspend fun readAudioSamples(file: File): FloatArray {
    // The whole file is read and decoded, so the work is moved to the IO dispatcher.
    return withContext(Dispatchers.IO) {
     decodeWaveFile(file)
    }
   }

   suspend fun release() {
    whisperContext?.release()
    // Clearing the field after release sends later transcriptions to the fallback path.
    whisperContext = null
   }
}
