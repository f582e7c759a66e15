/*
 * Store app with package com.taptap. openTapTap opens that app's page for this game with
 * license=yes. If that launch throws, it opens the store's mobile web page instead and logs the
 * error. The first launch is pinned to the package, so a device without the app always takes the
 * fallback path.
 */
package com.taptap.sdk.license.billingservice

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.taptap.sdk.kit.internal.TapLogger

class CNIabService(private val activity: Activity?) : AbsIabService(activity) {

    override fun getPackageName(): String = "com.taptap"

    override fun openTapTap() {
        runCatching {
            // Pinned to the app, so its absence throws and the web page opens instead.
            activity?.startActivity(Intent().apply {
                data = Uri.parse("taptap://taptap.com/app?identifier=${activity.packageName}&license=yes")
                `package` = getPackageName()
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }.onFailure {
            activity?.startActivity(Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://www.taptap.com/mobile")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
            TapLogger.loge("TapLicense", "try openTapTap fail: cause=${it.message}", it)
        }
    }
}
