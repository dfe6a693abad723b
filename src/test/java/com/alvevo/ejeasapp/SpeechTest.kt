/*
 * Tests the speech parts of the app without a model. It drives the Vosk path over the Whisper
 * channel and its recognizer callbacks, round-trips WAV files through encodeWaveFile and
 * decodeWaveFile, and checks how WhisperManager fails when no model is loaded. Vosk results are
 * compared as events sent to Dart and as calls on a listener of the test's own.
 */
package com.alvevo.ejeasapp

import com.alvevo.ejeasapp.vosk.VoskManager
import com.alvevo.ejeasapp.whisper.WhisperManager
import com.alvevo.ejeasapp.whisper.decodeWaveFile
import com.alvevo.ejeasapp.whisper.encodeWaveFile
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers.getField

// No test loads Vosk's native library (no model is served, and the jar has no Arm build).
@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val ch = "WhisperMethodChannel"

    @Test
    fun voskChannelInitStartEndAndResults() {
        val h = AppHarness()
        // Every Vosk step is a listen on the channel, with the step named by methodName in the
        // arguments. The model path points at nothing, so no model loads.
        fun send(method: String, grammar: String = "") = h.dart.listenFromDart(ch, mapOf("methodName" to method,
            "languagePath" to "missing/vosk-model", "languageCode" to "cn", "languageJsonList" to grammar))
        send("VoskAudioToTextInit")
        send("VoskAudioToTextStart")
        // with a grammar, but the model did not load: no session, and no recognizer on a null model
        send("VoskAudioToTextInit", "[\"打开\"]")
        assertEquals("success null", send("VoskAudioToTextStart").toString())
        // the program joins the manager only through the Vosk services: reach MainActivity's one
        val handler = getField<Map<String, Any>>(h.dart, "streamHandlers")[ch]
        // this$0 is the outer-instance field of the channel's handler object, and its voskManager
        // is the manager the channel uses.
        val vosk = getField<VoskManager>(getField<Any>(handler, "this$0"), "voskManager")
        assertNull(getField(vosk, "model"))
        assertNull(getField(vosk, "speechService"))
        // what SpeechService reports while the microphone runs
        vosk.onPartialResult("{\"partial\" : \"打开 手机\"}")
        vosk.onPartialResult("{\"partial\" : \"\"}")
        vosk.onPartialResult("not json")
        send("VoskAudioToTextEnd")
        h.idle()
        // Of the three partial results, only the non-empty JSON one reaches Dart as an event. The
        // empty partial and the text that is not JSON produce nothing.
        assertEquals(listOf<Any?>("打开 手机"), h.dart.sentOn(ch).filter { it.kind == "event" }.map { it.value })

        val results = mutableListOf<String>()
        val own = VoskManager(h.activity, object : VoskManager.VoskListener {
            override fun onResult(result: String) { results += "result $result" }
            override fun onError(message: String) { results += "error $message" }
            override fun onStateChanged(state: Int) {}
        })
        own.onPartialResult("{\"partial\" : \"\"}")
        own.onResult("{oops")
        own.onPartialResult("{\"partial\" : \"电脑\"}")
        own.onResult("{\"text\" : \"电视\"}")
        h.idle()
        assertEquals(3, results.size)
        assertTrue(results[0], results[0].startsWith("error 解析结果错误: "))
        // Three listener calls are expected: an error for the bad JSON, then the non-empty partial
        // and the final text, both reported as results. The empty partial produces no call.
        assertEquals(listOf("result 电脑", "result 电视"), results.drop(1))
    }

    @Test
    fun waveFilesEncodeAndDecode() {
        val f = File.createTempFile("speech", ".wav")
        encodeWaveFile(f, shortArrayOf(16384, -16384, 0))
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Three 16-bit mono samples give a 44-byte header plus 6 data bytes, 50 in all. The RIFF
        // size is 50 - 8 = 42, and the byte rate is 16000 × 2 = 32000.
        assertEquals(50, b.limit())
        assertEquals("RIFF", String(f.readBytes(), 0, 4))
        assertEquals("WAVEfmt ", String(f.readBytes(), 8, 8))
        assertEquals("data", String(f.readBytes(), 36, 4))
        assertEquals(listOf(42, 16, 1, 1, 16000, 32000, 2, 16, 6), listOf(b.getInt(4), b.getInt(16),
            b.getShort(20), b.getShort(22), b.getInt(24), b.getInt(28), b.getShort(32), b.getShort(34), b.getInt(40))
            .map { it.toInt() })
        // Samples are expected to decode as the value divided by 32768, so 16384 becomes 0.5.
        assertArrayEquals(floatArrayOf(0.5f, -0.5f, 0f), decodeWaveFile(f), 1e-3f)

        encodeWaveFile(f, shortArrayOf(16384, 0, 16384, 16384))
        // Byte 22 is the low byte of the channel count, and setting it to 2 makes the same data
        // read as stereo. Pairs are expected to average, so (16384 + 0) / 2 / 32768 = 0.25.
        val stereo = f.readBytes().also { it[22] = 2 }
        f.writeBytes(stereo)
        assertArrayEquals(floatArrayOf(0.25f, 0.5f), decodeWaveFile(f), 1e-3f)
    }

    @Test
    fun whisperTranscribeWithoutModel() = runBlocking {
        val whisper = WhisperManager(AppHarness().activity)
        whisper.loadModel()
        val f = File.createTempFile("speech", ".wav")
        // 1600 samples at 16000 Hz is a tenth of a second of silence.
        encodeWaveFile(f, ShortArray(1600))
        assertEquals("Transcription failed", whisper.transcribeAudioFile(f.path))
        val missing = runCatching { whisper.transcribeAudioFile("missing/flutter_recorder.wav") }.exceptionOrNull()
        // An audio path that does not exist is expected to throw IllegalArgumentException rather
        // than return a failure text.
        assertTrue(missing is IllegalArgumentException)
    }
}
