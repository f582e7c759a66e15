/*
 * Keeps the license SDK's shared state in one singleton and shows a banner while test mode is on.
 * init() sets the flag that checkInit() requires, so it must run before any register, unregister
 * or notify call. The check, query and purchase entry points keep the activity weakly and hand the
 * work to a TapLicenseFragment launched on it. The notify methods send each event to every
 * registered callback on the main thread. In test mode, lifecycle callbacks show the overlay
 * banner on each resumed activity and remove it on pause, using attachState, currentActivity and
 * destActivity.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.license.R
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.license.extensions.runOnMain
import com.taptap.sdk.license.utils.LicenseSettings
import com.taptap.sdk.license.utils.UIUtil
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

internal object TapLicenseInternal {

    /**
     * The states are ordered, so "> ATTACH_STATE_DETACHED" treats both attaching and attached as
     * busy and blocks a second show.
     */
    private const val ATTACH_STATE_DETACHED = -1
    private const val ATTACH_STATE_ATTACHING = 0
    private const val ATTACH_STATE_ATTACHED = 1

    /**
     * Holds the activity from the last checkLicense, queryDLC or purchaseDLC call;
     * getCurrentActivity tries it before the top activity.
     */
    private var activityRef: WeakReference<Activity>? = null

    /**
     * The activity whose window holds the banner; it is set only after addView succeeds.
     */
    internal var currentActivity: WeakReference<Activity>? = null
    /**
     * The target of a posted attach that hasn't run yet; a queued task whose activity differs from
     * it gives up.
     */
    internal var destActivity: WeakReference<Activity>? = null

    var isTestEnvironment: Boolean = false
    /**
     * The banner is inflated only when this reference is empty, then reused across activities.
     */
    internal var testModeTipsView: WeakReference<View>? = null
    /**
     * Volatile because posted main-thread tasks read the state that callers set before posting.
     */
    @Volatile
    internal var attachState: Int = ATTACH_STATE_DETACHED

    /**
     * Register is synchronized and skips duplicates; notify loops over a copy, so a callback may
     * unregister while being called.
     */
    internal val licenseCallbacks = mutableListOf<TapTapLicenseCallback>()
    internal val dlcCallbacks = mutableListOf<TapTapDLCCallback>()

    /**
     * Created on the first getDLCInventory call.
     */
    private val dlcInventory: DLCInventory by lazy {
        DLCInventory()
    }

    @Volatile
    var hasInitialed = AtomicBoolean(false)

    fun init() {
        if (hasInitialed.get()) {
            return
        }
        hasInitialed.set(true)
    }

    /**
     * Throws TapSdkException until init() has run.
     */
    @Synchronized
    private fun checkInit() {
        if (!hasInitialed.get()) {
            throw TapSdkException("TapLicense must be initialed !")
        }
    }

    @Synchronized
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        checkInit()

        // Duplicates are matched with equals, so a callback added twice is called once per event.
        if (!licenseCallbacks.contains(callback)) {
            licenseCallbacks.add(callback)
        }
    }

    fun unregisterLicenseCallback(callback: TapTapLicenseCallback) {
        checkInit()
        licenseCallbacks.remove(callback)
    }

    @Synchronized
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        checkInit()
        if (!dlcCallbacks.contains(callback)) {
            dlcCallbacks.add(callback)
        }
    }

    fun unregisterDLCCallback(callback: TapTapDLCCallback) {
        checkInit()
        dlcCallbacks.remove(callback)
    }

    fun checkLicense(activity: Activity, forceCheck: Boolean) {
        // Stored before launching, so getCurrentActivity returns this activity during the
        // fragment's work.
        activityRef = WeakReference(activity)
        val fragment = TapLicenseFragment.launch(activity)
        fragment.checkLicense(forceCheck)
    }

    fun queryDLC(activity: Activity, skuList: List<String>) {
        activityRef = WeakReference(activity)
        val fragment = TapLicenseFragment.launch(activity)
        fragment.queryDLC(skuList)
    }

    fun purchaseDLC(activity: Activity, skuId: String) {
        activityRef = WeakReference(activity)
        val fragment = TapLicenseFragment.launch(activity)
        fragment.purchaseDLC(skuId)
    }

    fun getCurrentActivity(): Activity? {
        var activity = activityRef?.get()
        if (activity != null) {
            return activity
        }
        // Used when no entry point has run yet or the stored activity has been collected.
        activity = UIUtil.getTopActivity()
        return activity
    }

    /**
     * The whole body, checkInit included, runs inside runOnMain, so a missing init throws there
     * rather than at the call site; resultFrom is only logged.
     */
    fun notifyLicenseSuccess(resultFrom: String = "") = runOnMain {
        checkInit()

        TapLogger.logi("TapLicense", "notifyLicenseSuccess, from=$resultFrom")

        for (callback in licenseCallbacks.toTypedArray()) {
            callback.onLicenseSuccess()
        }
    }

    /**
     * resultList goes to callbacks unchanged and may be null.
     */
    fun notifyQueryDLCResult(resultCode: Int, resultList: HashMap<String, Int>?) = runOnMain {
        checkInit()
        for (callback in dlcCallbacks.toTypedArray()) {
            callback.onQueryResult(resultCode, resultList)
        }
    }

    fun notifyPurchaseDLCResult(skuId: String, status: Int) = runOnMain {
        checkInit()
        for (callback in dlcCallbacks.toTypedArray()) {
            callback.onPurchaseResult(skuId, status)
        }
    }

    fun getLocalLicensedData(): String? {
        return LicenseSettings.getPurchaseData()
    }
    
    /**
     * Set test environment mode
     * @param activity Current activity
     * @param isTest Whether to enable test mode
     */
    fun setTestEnvironment(activity: Activity, isTest: Boolean) {
        // Set first, because showTestEnvironmentTips returns at once while the flag is false.
        this.isTestEnvironment = isTest
        if (isTest) {
            enterTestEnvironment(activity)
        } else {
            exitTestEnvironment()
        }
    }



    private fun enterTestEnvironment(activity: Activity?) {
        // Does nothing while an attach is pending or done, so lifecycle callbacks are registered
        // only from the detached state.
        if (activity == null || attachState > ATTACH_STATE_DETACHED) {
            return
        }
        showTestEnvironmentTips(activity)
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallbacks)
    }

    /**
     * Showing on resume and hiding on pause makes the banner follow whichever activity is in the
     * foreground.
     */
    private val appLifecycleCallbacks = object: TapActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            showTestEnvironmentTips(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            hideTestEnvironmentTips(activity)
        }
    }

    private fun exitTestEnvironment() {
        // Prefers the activity showing the banner and falls back to getCurrentActivity; with
        // neither, it returns before unregistering anything.
        val currentActivity = this.currentActivity?.get() ?: getCurrentActivity()
        if (currentActivity == null) {
            return
        }
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallbacks)
        hideTestEnvironmentTips(currentActivity)
    }

    /**
     * Show test environment tips
     */
    private fun showTestEnvironmentTips(activity: Activity?) {
        if (!isTestEnvironment) {
            return
        }
        if (activity == null || attachState > ATTACH_STATE_DETACHED) {
            return
        }
        // 检查 Activity 是否有效
        if (activity.isFinishing || isActivityDestroyed(activity)) {
            return
        }
        // The banner is already on this activity.
        if (currentActivity?.get() === activity) {
            return
        }
        // Set before posting, so another call made before the task runs stops at the busy check
        // above.
        attachState = ATTACH_STATE_ATTACHING
        destActivity = WeakReference(activity)

        // The task may run later, so each condition is checked again inside it.
        runOnMain {
            if (attachState != ATTACH_STATE_ATTACHING) {
                return@runOnMain
            }
            if (currentActivity?.get() === activity) {
                return@runOnMain
            }
            // A later request has replaced destActivity, so this task is out of date.
            if (destActivity != null && destActivity?.get() !== activity) {
                return@runOnMain
            }
            if (activity.isFinishing || isActivityDestroyed(activity)) {
                // Reset so a later resume can try again.
                attachState = ATTACH_STATE_DETACHED
                return@runOnMain
            }
            try {
                val windowManager = activity.windowManager
                // 创建测试模式提示视图
                if (testModeTipsView?.get() == null) {
                    val inflater = LayoutInflater.from(activity)
                    testModeTipsView = WeakReference(inflater.inflate(R.layout.layout_test_mode_tips, null))
                }
                val layoutParams = WindowManager.LayoutParams()
                // 设置窗口参数
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                // An attached dialog window needs the activity window's token, which is set below.
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                val windowToken = activity.window?.decorView?.windowToken
                // The decor view has no token until it is attached to a window; the state resets
                // so a later resume retries.
                if (windowToken == null) {
                    TapLogger.loge("TapLicense", "Cannot add test environment tips - window token is null")
                    attachState = ATTACH_STATE_DETACHED
                    return@runOnMain
                }
                layoutParams.token = windowToken
                layoutParams.format = PixelFormat.TRANSPARENT
                layoutParams.dimAmount = 0f
                layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL // Position at top center
                // FLAG_DIM_BEHIND with dimAmount 0 gives no visible dimming; the not-touchable and
                // not-focusable flags let input reach the activity under the banner.
                layoutParams.flags = (FLAG_DIM_BEHIND or FLAG_NOT_TOUCHABLE or FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCH_MODAL)
                windowManager.addView(testModeTipsView?.get(), layoutParams)

                currentActivity = WeakReference(activity)
                attachState = ATTACH_STATE_ATTACHED
                destActivity = null
            } catch (e: Exception) {
                TapLogger.loge("TapLicense", "Error showing test environment tips: ${e.message}")
                attachState = ATTACH_STATE_DETACHED
            }
        }
    }

    /**
     * Returns false if isDestroyed throws, so the activity is then treated as live.
     */
    private fun isActivityDestroyed(activity: Activity): Boolean {
        return try {
            activity.isDestroyed
        } catch (e: Exception) {
            false
        }
    }

    fun getDLCInventory(): DLCInventory {
        return dlcInventory
    }

    /**
     * Hide test environment tips
     */
    private fun hideTestEnvironmentTips(activity: Activity?) {
        // There is nothing to undo unless an attach is pending or done.
        if (activity == null || attachState <= ATTACH_STATE_DETACHED) {
            return
        }
        // 检查 Activity 是否已销毁
        if (activity.isDestroyed) {
            return
        }
        // Resetting before removal also cancels a pending attach, because its task requires
        // ATTACH_STATE_ATTACHING.
        attachState = ATTACH_STATE_DETACHED
        // 只有当前 Activity 正在显示提示时才移除
        if (currentActivity?.get() === activity) {
            val windowManager = activity.windowManager
            // 移除测试模式提示视图
            windowManager.removeViewImmediate(testModeTipsView?.get())
        }
        currentActivity = null
        destActivity = null
    }

}
