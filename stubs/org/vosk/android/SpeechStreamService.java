// Stand-in for Vosk's Android library (org.vosk.android, not served by any registry): recognition of
// a stream of 16-bit mono PCM. A thread feeds the Recognizer chunk by chunk, reports each chunk's
// result (onResult at an utterance end, else onPartialResult) on the main thread and, at the end of
// the stream, onFinalResult. stop() ends it without a final result.
package org.vosk.android;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

import org.vosk.Recognizer;

public class SpeechStreamService {
    private final Recognizer recognizer;
    private final InputStream inputStream;
    private final int bufferSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;
    private Thread thread;

    public SpeechStreamService(Recognizer recognizer, InputStream inputStream, float sampleRate) {
        this.recognizer = recognizer;
        this.inputStream = inputStream;
        bufferSize = Math.round(sampleRate * 0.2f) * 2; // bytes of 0.2 s
    }

    public void start(RecognitionListener listener) {
        thread = new Thread(() -> run(listener), "SpeechStreamService");
        thread.start();
    }

    private void run(RecognitionListener listener) {
        byte[] buffer = new byte[bufferSize];
        try (InputStream in = inputStream) {
            int n;
            while (!stopped && (n = in.read(buffer)) >= 0) {
                if (recognizer.acceptWaveForm(buffer, n)) {
                    String result = recognizer.getResult();
                    mainHandler.post(() -> listener.onResult(result));
                } else {
                    String partial = recognizer.getPartialResult();
                    mainHandler.post(() -> listener.onPartialResult(partial));
                }
            }
            if (!stopped) {
                String last = recognizer.getFinalResult();
                mainHandler.post(() -> listener.onFinalResult(last));
            }
        } catch (IOException e) {
            mainHandler.post(() -> listener.onError(e));
        }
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
