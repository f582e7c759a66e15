// Stand-in for the vendor SDK's age check (a compliance service, not rebuilt): startup posts the
// result code that a test set here to each registered callback; the age range and the time left
// are what a test set.
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

object TapTapCompliance {
    var nextResultCode: Int? = null
    var userId: String? = null
    @JvmStatic
    var ageRange = -1
    @JvmStatic
    var remainingTime = 0
    private val callbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()

    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        this.userId = userId
        val code = nextResultCode ?: return
        Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onComplianceResult(code, null) } }
    }

    @JvmStatic
    fun exit() {
        userId = null
    }

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks += callback
    }
}
