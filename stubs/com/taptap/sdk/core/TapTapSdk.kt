// Stand-in for the vendor SDK's core module (its maker's code, not fetched): init keeps the app's
// context and the modules' options, applies the log switch and starts the lifecycle tracker and the
// service manager, which initialises the modules.
package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.servicemanager.ServiceManager

class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: Int) {
    var enableLog: Boolean = false
}

object TapTapSdk {
    var moduleOptions: List<Any> = emptyList()

    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions, vararg moduleOptions: Any) {
        this.moduleOptions = moduleOptions.toList()
        TapTapKit.context = context.applicationContext
        TapLogger.enabled = options.enableLog
        TapActivityLifecycleTracker.application = context.applicationContext as Application
        ServiceManager.init(context)
    }
}
