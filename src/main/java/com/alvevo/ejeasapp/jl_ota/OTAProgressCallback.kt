package com.alvevo.ejeasapp.jl_ota

/**
 * Progress is multiplied by 100 for the bar, so 0.42 shows as 42.
 */
interface OTAProgressCallback {
    fun onProgress(progress: Float)
    fun onSuccess()
    fun onFailure(error: String)
}
