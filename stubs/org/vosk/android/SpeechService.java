// Stand-in for Vosk's Android library (org.vosk.android, not served by any registry): microphone
// recognition. A thread reads 16-bit mono PCM from an AudioRecord, feeds the Recognizer and reports
// each chunk's result (onResult at an utterance end, else onPartialResult) on the main thread;
// stop() ends it with onFinalResult.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

/**
 * Unlike Vosk's SpeechService, where shutdown() releases the recorder, this stub releases it as
 * soon as the reading thread ends, so one instance can listen only once.
 */
public class SpeechService {
    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean paused;
    private volatile boolean stopped;
    private Thread thread;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        bufferSize = Math.round(sampleRate * 0.2f); // 0.2 s of samples per read
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder");
        }
    }

    /**
     * Returns nothing in this stub, whereas Vosk's version returns false when it is already
     * listening.
     */
    public void startListening(RecognitionListener listener) {
        thread = new Thread(() -> run(listener), "SpeechService");
        thread.start();
    }

    private void run(RecognitionListener listener) {
        recorder.startRecording();
        short[] buffer = new short[bufferSize];
        while (!stopped) {
            int n = recorder.read(buffer, 0, buffer.length);
            if (n < 0) {
                mainHandler.post(() -> listener.onError(new IOException("AudioRecord read error " + n)));
                break;
            }
            if (paused || n == 0) continue;
            if (recognizer.acceptWaveForm(buffer, n)) {
                String result = recognizer.getResult();
                mainHandler.post(() -> listener.onResult(result));
            } else {
                String partial = recognizer.getPartialResult();
                mainHandler.post(() -> listener.onPartialResult(partial));
            }
        }
        recorder.stop();
        recorder.release();
        if (stopped) {
            String last = recognizer.getFinalResult();
            mainHandler.post(() -> listener.onFinalResult(last));
        }
    }

    public void setPause(boolean paused) {
        this.paused = paused;
    }

    public void stop() {
        if (thread == null) return;
        stopped = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }
}
