/*
 * Opens the host app's license page in the TapTap global client through a deep link, and falls
 * back to the TapTap mobile web page when that launch throws.
 */
package com.taptap.sdk.license.billingservice

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.taptap.sdk.kit.internal.TapLogger

class GlobalIabService(private val activity: Activity?) : AbsIabService(activity) {

    override fun getPackageName(): String = "com.taptap.global"

    override fun openTapTap() {
        runCatching {
            val intent = Intent().apply {
                data = Uri.parse("tapglobal://taptap.tw/app?identifier=${activity?.packageName}&license=yes")
                // Pinning the package means a missing client makes startActivity throw, which
                // sends control to the web fallback.
                `package` = getPackageName()
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // When activity is null, nothing starts and no fallback runs.
            activity?.startActivity(intent)
        }.onFailure {
            // Fall back to the TapTap web page
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://www.taptap.com/mobile")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity?.startActivity(intent)
            TapLogger.loge("TapLicense", "try openTapTap fail: cause=${it.message}", it)
        }
    }
}
