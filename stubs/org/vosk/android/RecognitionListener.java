// Stand-in for Vosk's Android library (org.vosk.android, not served by any registry): what a speech
// service reports. Hypotheses are the Recognizer's JSON strings.
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
