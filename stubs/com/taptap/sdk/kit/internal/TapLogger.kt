// Stand-in for the vendor SDK's kit module (its maker's code, not fetched): the logger writes to
// android.util.Log while TapTapSdkOptions.enableLog is on; TapTapKit holds the app's context.
package com.taptap.sdk.kit.internal

import android.content.Context
import android.util.Log

object TapTapKit {
    lateinit var context: Context
}

object TapLogger {
    var enabled = false

    fun logi(tag: String, message: String?) {
        if (enabled) Log.i(tag, message.orEmpty())
    }

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        if (enabled) Log.e(tag, message, throwable)
    }
}
