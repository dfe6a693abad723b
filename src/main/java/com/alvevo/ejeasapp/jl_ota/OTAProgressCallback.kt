package com.alvevo.ejeasapp.jl_ota

/**
 * Progress is a percent (0–100), so 42 shows as 42.
 */
interface OTAProgressCallback {
    fun onProgress(progress: Float)
    fun onSuccess()
    fun onFailure(error: String)
}
