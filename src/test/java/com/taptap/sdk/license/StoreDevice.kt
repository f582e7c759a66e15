package com.taptap.sdk.license

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.play.taptap.billing.BillingServiceStandIn
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.license.billingservice.AbsIabService
import com.taptap.sdk.license.internal.TapLicenseInternal
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The store app packages and what the device answers for them, as tests set it up. */
object StoreDevice {
    const val CN = "com.taptap"
    const val GLOBAL = "com.taptap.global"

    /** Puts the module back as a new process has it, then starts the SDK. */
    fun startSdk(activity: Activity) {
        resetModule()
        TapTapSdk.init(activity, TapTapSdkOptions("client", "token", 0))
    }

    fun resetModule() {
        TapLicenseInternal.hasInitialed.set(false)
        TapLicenseInternal.licenseCallbacks.clear()
        TapLicenseInternal.dlcCallbacks.clear()
        TapLicenseInternal.isTestEnvironment = false
        TapLicenseInternal.attachState = -1
        TapLicenseInternal.currentActivity = null
        TapLicenseInternal.testModeTipsView = null
        TapLicenseInternal.getDLCInventory().clear()
    }

    /** Installs a store app whose billing service answers with responseCode. */
    fun installStore(packageName: String, label: String, responseCode: Int = 1): BillingServiceStandIn {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        val service = BillingServiceStandIn().apply { this.responseCode = responseCode }
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(AbsIabService.BILLING_SERVICE_ACTION).setPackage(packageName),
            ComponentName(packageName, "BillingService"),
            service.messenger.binder
        )
        return service
    }

    /** Lets the store app's activity for this action resolve. */
    fun addStoreActivity(packageName: String, action: String) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(action).setPackage(packageName),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { this.packageName = packageName; name = action } })
    }

    /** Runs the main looper, and waits for the module's background work, until done() holds. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Runs the main looper and the module's background work for a while. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Dialog.shown(id: Int): Boolean = findViewById<View>(id).isShown

    fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()
}
