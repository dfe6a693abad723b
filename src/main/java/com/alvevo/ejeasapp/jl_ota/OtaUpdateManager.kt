/*
 * Runs an update on the activity's ProgressBar and reports the outcome through block. Only
 * bleFileName is used as the update path; meshFileName is just printed. After initialising the OTA
 * manager it waits five seconds on the main dispatcher. It then looks the bar up again, shows it
 * and starts the transfer, updating the bar from progress callbacks. block receives true on
 * success, and false on failure or when the bar is missing at either lookup.
 */
package com.alvevo.ejeasapp.jl_ota

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.alvevo.ejeasapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OtaUpdateManager {
    fun OtaUpdate(bleFileName:String?, meshFileName:String?, activity: Activity,block: (Boolean) -> Unit ) {
        println("activity != null" )

        println(activity)
        println("OtaUpdateManager BLE File: $bleFileName, Mesh File: $meshFileName")
        JLOtaFuncManager.initOTAManager()
        // With a null bleFileName the path stays empty, and startOTA is still called with it.
        var filePath = ""
        if(bleFileName != null) {
            filePath = bleFileName
        }
        var progress = 0f
        var isLoading = false
        var errorStr: String? = null
        // 使用 activity 参数地查找 ProgressBar
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // The first lookup decides whether the delayed start is scheduled at all.
        if (progressBar != null) {
            println("progressBar1 !== null")
            // delay suspends without blocking the main thread, so the UI stays responsive during
            // the five seconds.
            CoroutineScope(Dispatchers.Main).launch {
                delay(5000)
                println("3秒后执行")
                println("android filePath "+filePath)
                // The bar is looked up again after the wait; if it has gone by then, block gets
                // false and no update starts.
                val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
                if (bar != null) {
                    // The bar is made visible before the transfer starts, so it shows from the
                    // first progress value.
                    bar.visibility = View.VISIBLE
                    isLoading = true
                    JLOtaFuncManager.startOTA(filePath, object : OTAProgressCallback {
                        override fun onProgress(progressValue: Float) {
                            progress = progressValue
                            // The percent is truncated to the bar's integer progress, so 37.5
                            // becomes 37.
                            bar.progress = progress.toInt()
                            println("JLOtaFuncManager.startOTA progress " + progressValue)
                        }

                        override fun onSuccess() {
                            println("JLOtaFuncManager.startOTA Success")
                            isLoading = false
                            progress = 1f
                            // The bar is hidden on both success and failure before block is
                            // called.
                            bar.visibility = View.GONE
                            block(true)
                        }

                        override fun onFailure(error: String) {
                            println("JLOtaFuncManager.startOTA error "+ error)
                            isLoading = false
                            progress = 0f
                            // 记录错误信息
                            errorStr = error
                            bar.visibility = View.GONE
                            block(false)

                        }
                    })
                } else {
                    // 处理 progressBar 为 null 的情况
                    println("progressBar == null")
                    block(false)
                }
            }
        } else {
            // 处理 progressBar 为 null 的情况
            println("progressBar2 == null")
            block(false)
        }
    }
}
