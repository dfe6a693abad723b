/*
 * Hosts a Compose screen for picking an update file and running the update. The activity
 * initialises the OTA manager before setting content. The screen resolves the picked file to a
 * path on an IO coroutine, either directly or by copying it into cache, and then shows that path.
 * The start button runs startOTA, turning its percent callbacks into a 0–1 fraction for the
 * progress bar. The outcome is posted to EventBus as a string, and a failure also opens a dialog
 * whose confirm closes the task's activities.
 */
package com.alvevo.ejeasapp.jl_ota

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.alvevo.ejeasapp.tool.AppTool
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class OtaViewController : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Done before setContent, so the manager exists before the start button can be pressed.
        JLOtaFuncManager.initOTAManager()

        setContent {
            OtaUpdateUI()
        }

    }

}

@Composable
fun OtaUpdateUI() {
    val context = LocalContext.current

    var filePath by remember {
        // This fixed default path is non-empty, so the start button is enabled before any file is
        // picked.
        mutableStateOf("/data/user/0/com.alvevo.ejeasapp/cache/temp_file.ufw")
    }

    var isLoading by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(0f) }

    // Starting true keeps an empty, undismissable dialog over the screen until the effect below
    // clears it after 3000 ms.
    var showProgressDialog by remember { mutableStateOf(true) }
    var showDialog by remember { mutableStateOf(false) }
    var errorStr by remember { mutableStateOf("") }

    // 页面启动 3 秒后关闭页面阻塞弹窗
    LaunchedEffect(Unit) {
        delay(3000)
        showProgressDialog = false
    }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            if (uri != null) {
                isLoading = true
                showProgressDialog = true

                CoroutineScope(Dispatchers.IO).launch {
                    // Resolution runs on IO. If no real path is found the content is copied to
                    // cache; if that copy returns null, filePath becomes empty, which disables the
                    // start button.
                    var realPath = AppTool.getRealPathFromURI(context, uri)
                    val targetFile = if (realPath.isNullOrEmpty()) {
                        AppTool.copyToCache(context, uri)
                    } else {
                        File(realPath)
                    }
                    // The state writes are switched back to the main thread.
                    withContext(Dispatchers.Main) {
                        filePath = targetFile?.absolutePath.orEmpty()
                        isLoading = false
                        showProgressDialog = false
                    }
                }
            }
        }
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {

        Button(
            onClick = {
                launcher.launch("*/*")
            },
            enabled = !isLoading
        ) {
            Text("选择文件")
        }

        Spacer(modifier = Modifier.height(16.dp))

        BasicText(text = filePath)

        Spacer(modifier = Modifier.height(36.dp))

        // isLoading is also true while a picked file is being resolved, so during that time the
        // progress section shows 0%.
        if (isLoading) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Progress is held as a fraction, so 0.42 displays as 42%.
                Text("OTA 进度: ${(progress * 100).toInt()}%")
                Spacer(modifier = Modifier.height(16.dp))
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                )
            }
        } else {
            Button(
                onClick = {

                    isLoading = true

                    JLOtaFuncManager.startOTA(filePath, object : OTAProgressCallback {
                        override fun onProgress(progressValue: Float) {
                            // The callback's percent is scaled to 0–1: 42f becomes 0.42f.
                            progress = progressValue / 100f
                        }

                        override fun onSuccess() {
                            isLoading = false
                            progress = 1f
                            // Success posts the literal "success", while failure posts the error
                            // text itself, so subscribers tell them apart only by the string.
                            EventBus.getDefault().post("success")
                        }

                        override fun onFailure(error: String) {
                            isLoading = false
                            progress = 0f
                            errorStr = error
                            // Opens the error dialog below with the stored message.
                            showDialog = true
                            EventBus.getDefault().post(error)
                        }
                    })
                },
                enabled = filePath.isNotEmpty()
            ) {
                Text("开始 OTA 升级")
            }
        }
    }

    // 页面启动阻塞型弹窗
    if (showProgressDialog) {
        // The empty onDismissRequest means back presses and outside taps leave this dialog open.
        AlertDialog(
            onDismissRequest = {}, // 不能点击外部关闭
            confirmButton = {},     // 无按钮
            text = {}
        )
    }

    // 错误弹窗
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(onClick = {
                    showDialog = false
                    (context as? ComponentActivity)?.finishAffinity()
                }) {
                    Text("确定")
                }
            },
            title = {
                Text("提示")
            },
            text = {
                Text("ERROR:$errorStr")
            }
        )
    }
}
