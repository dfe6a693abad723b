package com.alvevo.ejeasapp.jl_ota

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class OtaViewController : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContent, so initialisation happens before OtaUpdateUI first composes.
        JLOtaFuncManager.initOTAManager()

        setContent {
            OtaUpdateUI()
        }

    }

}
