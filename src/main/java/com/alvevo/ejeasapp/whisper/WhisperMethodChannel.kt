/*
 * Wires a Flutter event channel to VoskManager. Each onListen stores the new sink and, when its
 * arguments are a map, picks an action by "methodName": init the model with the given paths and
 * language data, start microphone recognition, or stop it. Recognition results and errors come
 * back through the VoskListener callbacks and are pushed to the stored sink, so one sink carries
 * both the command's errors and the stream of results.
 */
package com.alvevo.ejeasapp.whisper

import android.app.Activity
import android.util.Log

import com.alvevo.ejeasapp.vosk.VoskManager

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

class WhisperMethodChannel(flutterEngine: FlutterEngine, private val context: Activity) {
    private val eventChannel =
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "WhisperMethodChannel")
    private val transcriber = WhisperManager(context)
    /**
     * Written on each onListen and read by the listener callbacks and the init error handler.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Results and errors go to whichever sink the latest onListen stored; while it is null they are
     * dropped.
     */
    private val voskManager = VoskManager(context.applicationContext, object : VoskManager.VoskListener {
        override fun onResult(result: String) {
            Log.d("onResult结果", "String: $result")
            eventSink?.success(result)
        }
        override fun onError(error: String) {
            eventSink?.error("VOSK_ERROR", error, null)
        }
        // State changes are not forwarded to Dart.
        override fun onStateChanged(state: Int) {
        }

    });

    init {
        // Set in init, so the stream handler is active once the object is built.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // The sink is stored before any command runs, so errors and results from that
                // command reach this listener.
                eventSink = events
                // Arguments that are not a map only replace the sink.
                if (arguments is Map<*, *>) {
                    // as? gives null for a missing or non-string value; a null methodName matches
                    // no branch and nothing runs.
                    val methodName = arguments["methodName"] as? String
                    val languagePath = arguments["languagePath"] as? String
                    val spkPath = arguments["spkPath"] as? String
                    val languageCode = arguments["languageCode"] as? String
                    val languageJsonList = arguments["languageJsonList"] as? String

                    // 打印每个参数
                    Log.d("EventChannel", "methodName: $methodName")
                    Log.d("EventChannel", "languagePath: $languagePath")
                    Log.d("EventChannel", "spkPath: $spkPath")
                    Log.d("EventChannel", "languageCode: $languageCode")
                    Log.d("EventChannel", "languageJsonList: $languageJsonList")
                    when (methodName) {
                        "VoskAudioToTextInit" -> {
                            // Init failures reach Dart as an error event.
                            try{
                                // All three fields are set, nulls included, before initModel is
                                // called.
                                voskManager.languageModelUrl = languagePath
                                voskManager.languageCode = languageCode
                                voskManager.languageJsonList = languageJsonList
                                voskManager.initModel()
                            }catch (e: Exception) {
                                Log.d("XDebug", "[XDebug] [Error] Vosk 启动识别失败")
                                eventSink?.error("VOSK_ERROR", e.message, null)
                            }
                        }
                        "VoskAudioToTextStart" -> {
                            // Unlike init, start and end are not wrapped in try, so their
                            // exceptions are not turned into error events.
                            voskManager.recognizeMicrophone()
                        }
                        "VoskAudioToTextEnd" -> {
                           voskManager.stopMicrophoneRecognition()
                        }
                    }
                }
            }
            // onCancel does not clear eventSink, so the old sink stays stored until the next
            // onListen.
            override fun onCancel(arguments: Any?) {
            }
        })
    }


}
