/*
 * Turns license and DLC events into info log lines under the TapLicenseTracker tag. Each public
 * method passes its event name, start, success or fail, to track.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.kit.internal.TapLogger

/**
 * Writes each license and DLC event through TapLogger.
 */
internal object LicenseTracker {
    fun trackStart(action: String, sessionId: String, params: Map<String, String>) =
        track("start", action, sessionId, params)

    fun trackSuccess(action: String, sessionId: String, params: Map<String, String>) =
        track("success", action, sessionId, params)

    /**
     * A failure adds error_code and error_message to params. A null message is logged as the text
     * null, and these two keys replace any same-named keys the caller passed.
     */
    fun trackFail(
        action: String,
        sessionId: String,
        params: Map<String, String>,
        error_code: Int,
        error_message: String?
    ) = track("fail", action, sessionId, params + mapOf("error_code" to "$error_code", "error_message" to "$error_message"))

    private fun track(event: String, action: String, sessionId: String, params: Map<String, String>) {
        TapLogger.logi("TapLicenseTracker", "$action $event: session=$sessionId, params=$params")
    }
}
