/*
 * Receives phone-state broadcasts, reads the state and incoming-number extras, and turns the three
 * TelephonyManager state values into its own IDLE, RINGING and OFFHOOK strings. It passes them to
 * one registered callback. Broadcasts with other actions, states that are missing or unrecognised,
 * and any broadcast arriving before a callback is set produce no callback.
 */
package com.alvevo.ejeasapp.phoneState

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

/**
 * 电话状态接收器
 * 用于监听电话状态变化，区分来电、接听和结束状态
 */
class PhoneStateReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "PhoneStateManager"
        const val PHONE_STATE_IDLE = "IDLE"
        const val PHONE_STATE_RINGING = "RINGING"
        const val PHONE_STATE_OFFHOOK = "OFFHOOK"
    }
    
    /**
     * Only one callback is held; setCallback replaces any earlier one.
     */
    private var phoneStateCallback: PhoneStateCallback? = null
    
    interface PhoneStateCallback {
        fun onPhoneStateChanged(state: String, phoneNumber: String?)
    }
    
    /**
     * 设置电话状态回调
     */
    fun setCallback(callback: PhoneStateCallback) {
        phoneStateCallback = callback
    }
    
    /**
     * 接收电话状态变化广播
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "PhoneStateReceiver onReceive: ${intent.action}")
        
        if (intent.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            // Passed through unchanged, so it may be null when the extra is absent.
            val phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            
            Log.d(TAG, "Phone state changed: $state, phone number: $phoneNumber")
            
            // A null or unrecognised state matches no branch and is ignored.
            when (state) {
                TelephonyManager.EXTRA_STATE_IDLE -> {
                    // 电话结束
                    phoneStateCallback?.onPhoneStateChanged(PHONE_STATE_IDLE, phoneNumber)
                }
                TelephonyManager.EXTRA_STATE_RINGING -> {
                    // 来电响铃
                    phoneStateCallback?.onPhoneStateChanged(PHONE_STATE_RINGING, phoneNumber)
                }
                TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                    // 接通通话
                    phoneStateCallback?.onPhoneStateChanged(PHONE_STATE_OFFHOOK, phoneNumber)
                }
            }
        }
    }
}
