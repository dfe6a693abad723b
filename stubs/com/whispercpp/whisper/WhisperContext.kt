// Stand-in for whisper.cpp's Android library (an inference engine that no registry serves): it opens
// the model asset as the real one would, but holds no engine and so cannot transcribe: transcribeData
// throws.
package com.whispercpp.whisper

import android.content.res.AssetManager

class WhisperContext private constructor() {
    suspend fun transcribeData(data: FloatArray, printTimestamp: Boolean): String =
        throw UnsupportedOperationException("no whisper.cpp engine is present")

    suspend fun release() {}

    companion object {
        fun createContextFromAsset(assetManager: AssetManager, assetPath: String): WhisperContext {
            assetManager.open(assetPath).close()
            return WhisperContext()
        }
    }
}
