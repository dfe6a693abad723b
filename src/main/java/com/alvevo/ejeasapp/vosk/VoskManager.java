/*
 * Wraps Vosk speech recognition. It loads a model from a directory path, then feeds either a
 * bundled asset audio file or the microphone through a Recognizer. Results, errors and state codes
 * go to a VoskListener through the main looper. initModel or loadModel must succeed before either
 * recognize method, or that method reports the model as not loaded. Each recognize method is a
 * toggle that stops its own running session when called again. Callbacks parse the JSON hypotheses
 * and keep the latest non-empty text in barkString, which is what the listener receives. release
 * stops both sessions and closes the model.
 */
package com.alvevo.ejeasapp.vosk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.SpeechStreamService;

public class VoskManager implements RecognitionListener {
    //初始化
    public final static int STATE_START = 0;
    //已经加载完模型
    public final static int STATE_READY = 1;
    //录音结束
    public final static int STATE_DONE = 2;
    //录音文件
    public final static int STATE_FILE = 3;
    //麦克风录音
    public final static int STATE_MIC = 4;

    /**
     * Latest non-empty "partial" or "text" value, written by addText; notifyResult delivers this
     * string, not the raw JSON.
     */
    public String barkString = "";

    /**
     * Used as a local directory path by initModel, not fetched.
     */
    public String languageModelUrl = "";

    public String languageCode = "";

    /**
     * Grammar passed to the microphone Recognizer.
     */
    public String languageJsonList = "";

    private Context context;
    private Model model;
    private SpeechService speechService;
    private SpeechStreamService speechStreamService;
    private VoskListener voskListener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread Vosk
     * calls back on.
     */
    private Handler mainHandler;

    public interface VoskListener {
        void onResult(String result);
        void onError(String message);
        void onStateChanged(int state);
    }

    public VoskManager(Context context, VoskListener voskListener) {
        // The application context is kept rather than the caller's, and is used only to open
        // assets.
        this.context = context.getApplicationContext();
        this.voskListener = voskListener;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * On IOException the failure goes to the listener and model keeps its previous value, so it may
     * still be null.
     */
    public void loadModel(String modelPath) {
        try {
            model = new Model(modelPath);
        } catch (IOException e) {
            e.printStackTrace();
            notifyError("模型加载失败: " + e.getMessage());
        }
    }

    /**
     * languageModelUrl must name an existing directory. Otherwise the listener gets an error and
     * model is left unchanged.
     */
    public void initModel() {
        System.out.println("[XDebug] [] init vosk model");
        File folder = new File(languageModelUrl);

        //判断文件夹是否存在并且是否为路径
        if (!folder.exists() || !folder.isDirectory()) {
            System.out.println("模型文件夹不存在或路径不正确");
            notifyError("模型文件夹不存在或路径不正确");
            return;
        }

        loadModel(languageModelUrl);
        if (model != null) {
            System.out.println("模型加载成功！");
        }
    }

    public void recognizeFile() {
        // A second call while a file session runs stops it and starts nothing new.
        if (speechStreamService != null) {
            stopFileRecognition();
            return;
        }
        if (model == null) {
            notifyError("模型未加载");
            return;
        }
        notifyState(STATE_FILE);
        try {
            // The third argument limits recognition to these phrases plus "[unk]"; the 16000 rate
            // must match the rate given to SpeechStreamService below.
            Recognizer rec = new Recognizer(model, 16000.0f,
                    "[\"上一首\", \"下一首\", \"打开\", \"手机\", \"电脑\", \"电视\", \"[unk]\"]");

            InputStream ais = context.getAssets().open("3.wav");
            // The first 44 bytes are skipped before streaming; if fewer are skipped, the error
            // reaches the listener and no session starts.
            if (ais.skip(44) != 44) throw new IOException("文件过短");
            speechStreamService = new SpeechStreamService(rec, ais, 16000.0f);
            speechStreamService.start(this);
        } catch (IOException e) {
            notifyError(e.getMessage());
        }
    }

    public void recognizeMicrophone() {
        // A second call while listening stops the microphone session instead of starting one.
        if (speechService != null) {
            stopMicrophoneRecognition();
        } else {
            Log.d("MicrophoneRecognition", "开始麦克风识别");
            // An empty grammar list starts no session, and the listener is not told of one.
            if ("".equals(languageJsonList)) {
                return;
            }
            if (model == null) {
                notifyError("模型未加载");
                return;
            }
            notifyState(STATE_MIC);
            try {
                Recognizer rec = new Recognizer(model, 16000.0f, languageJsonList);
                speechService = new SpeechService(rec, 16000.0f);
                speechService.startListening(this);
            } catch (IOException e) {
                notifyError(e.getMessage());
            }
        }
    }

    /**
     * true pauses the microphone session and false resumes it; a file session is unaffected.
     */
    public void pause(boolean checked) {
        if (speechService != null) {
            speechService.setPause(checked);
        }
    }

    public void stopFileRecognition() {
        if (speechStreamService != null) {
            speechStreamService.stop();
            speechStreamService = null;
        }
        // STATE_DONE is posted even if no session was running.
        notifyState(STATE_DONE);
    }

    public void stopMicrophoneRecognition() {
        Log.d("MicrophoneRecognition", "停止麦克风识别");
        if (speechService != null) {
            speechService.stop();
            speechService = null;
        }
        notifyState(STATE_DONE);
    }

    public void release() {
        // Both stop calls post STATE_DONE, so the listener gets it twice.
        stopMicrophoneRecognition();
        stopFileRecognition();
        if (model != null) {
            model.close();
        }
        model = null;
    }

    /**
     * Only a non-empty "partial" value, or a full result's "text", replaces barkString. Parse errors
     * are only logged.
     */
    private void addText(String resultJson) {
        String partial = null;
        try {
            JSONObject json = new JSONObject(resultJson);
            // A full result has no "partial" key and falls back to "text"; if neither key exists,
            // getString throws and only the log line below runs.
            partial = json.has("partial") ? json.getString("partial") : json.getString("text");
            if (!partial.isEmpty()) {
                this.barkString = partial;
                System.out.println("[XDebug] [] " + partial);
            }
        } catch (Exception e) {
            System.out.println("[XDebug] [Error] partial error !");
        }
    }

    @Override
    public void onResult(String hypothesis) {
        parseAndNotifyResult(hypothesis);
    }

    @Override
    public void onFinalResult(String hypothesis) {
        parseAndNotifyResult(hypothesis);
        notifyState(STATE_DONE);
        // Clearing the reference after the stream ends lets the next recognizeFile start a new
        // session instead of taking the stop branch.
        if (speechStreamService != null) {
            speechStreamService = null;
        }
    }

    @Override
    public void onPartialResult(String hypothesis) {
        parseAndNotifyResult(hypothesis);
    }

    @Override
    public void onError(Exception e) {
        notifyError(e.getMessage());
    }

    @Override
    public void onTimeout() {
        notifyState(STATE_DONE);
    }

    /**
     * Only results with a non-empty "partial" field, or for a full or final result "text", reach
     * the listener. A missing field or bad JSON goes to onError instead.
     */
    private void parseAndNotifyResult(String resultJson) {
        try {
            JSONObject json = new JSONObject(resultJson);
            // The JSON is parsed here only to filter. Example: {"partial":""} posts nothing, while
            // {"text":"下一首"} sets barkString and the listener receives "下一首".
            String result = json.has("partial") ? json.getString("partial") : json.getString("text");
            if (!result.isEmpty()) {
                addText(resultJson);
                // The raw JSON argument is only logged around; the listener gets barkString as
                // just set by addText.
                notifyResult(resultJson);  // 使用addText处理过的结果
            }
        } catch (Exception e) {
            notifyError("解析结果错误: " + e.getMessage());
        }
    }

    private void notifyState(int state) {
        // The listener is checked when the post runs, not when it is queued.
        mainHandler.post(() -> {
            if (voskListener != null) {
                voskListener.onStateChanged(state);
            }
        });
    }

    private void notifyResult(String result) {
        Log.d("EventChannel", "barkString: " + barkString);
        // Taken now: a later result may replace barkString before the post runs.
        String text = barkString;
        mainHandler.post(() -> {
            if (voskListener != null) {
                voskListener.onResult(text); // 使用处理后的结果
            }
        });
    }

    private void notifyError(String error) {
        mainHandler.post(() -> {
            if (voskListener != null) {
                voskListener.onError(error);
            }
        });
    }
}
