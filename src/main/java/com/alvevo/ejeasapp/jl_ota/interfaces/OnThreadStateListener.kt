package com.alvevo.ejeasapp.jl_ota.interfaces

interface OnThreadStateListener {
    fun onStart(threadId: Long, threadName: String?)
    fun onEnd(threadId: Long, threadName: String?)
}
