/*
 * Runs the license check and the DLC query and purchase flows for a host activity through a
 * fragment with no view, which talks to two billing services (cnIabService and globalIabService)
 * and to billing activities started for result. checkLicense registers callbacks, returns early on
 * a cached local license, then calls checkLicenseInternal for each installed service. An
 * unlicensed, non-silent result opens the store app, shows a waiting dialog and registers a
 * receiver. The resume callback or that receiver then re-checks silently and passes the result to
 * notifyLicenseResult. DLC requests report back through TapLicenseInternal, and the fragment then
 * removes itself.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.app.ActivityManager
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.license.billingservice.AbsIabService
import com.taptap.sdk.license.billingservice.CNIabService
import com.taptap.sdk.license.billingservice.GlobalIabService
import com.taptap.sdk.license.extensions.runAsync
import com.taptap.sdk.license.extensions.runOnMain
import com.taptap.sdk.license.utils.LicenseSettings
import com.taptap.sdk.license.utils.UIUtil
import com.taptap.sdk.license.widget.OnDialogClickListener
import com.taptap.sdk.license.widget.TapIconTitle
import com.taptap.sdk.license.widget.TapLicenseAlertDialog
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Implements both callback interfaces so TapLicenseInternal can return results to it. The DLC
 * callbacks and onLicenseSuccess each remove the fragment from its activity.
 */
internal class TapLicenseFragment : Fragment(), TapTapLicenseCallback, TapTapDLCCallback {

    /**
     * Created on first access from the attached activity, so it must not be read before the
     * fragment has been added.
     */
    private val cnIabService by lazy { CNIabService(activity) }
    private val globalIabService by lazy { GlobalIabService(activity) }
    /**
     * Filter for the license-change broadcast that licenseReceiver listens for while the waiting
     * dialog flow is active.
     */
    private val receiverFilter by lazy { IntentFilter("com.taptap.sdk.license.LICENSE_CHANGED") }
    /**
     * checkLicenseInternal sets this to the region of the service it checked last. Silent
     * re-checks, the no-license button and billingPackageName all follow it.
     */
    internal var isCheckingCNLicense = false

    private val dialogClickListener = object : OnDialogClickListener {

        override fun onOpenTapTapCN(dialog: TapLicenseAlertDialog) {
            dialog.dismiss()
            // Non-silent, so an unlicensed result opens that app and shows the waiting dialog.
            checkLicenseInternal(cnIabService, false)
        }

        override fun onOpenTapTapGlobal(dialog: TapLicenseAlertDialog) {
            dialog.dismiss()
            checkLicenseInternal(globalIabService, false)
        }

        override fun onNoLicense(dialog: TapLicenseAlertDialog) {
            dialog.dismiss()
            // The waiting dialog registers licenseReceiver, so a later broadcast re-checks the
            // region that was checked last.
            showLicenseCheckingDialog()
            if (isCheckingCNLicense) {
                cnIabService.openTapTap()
            } else {
                globalIabService.openTapTap()
            }
        }

        override fun onDownloadTapTap(dialog: TapLicenseAlertDialog) {
            activity.startActivity(Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://www.taptap.com/mobile")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }

    /**
     * Re-checks the license silently when the host activity is resumed, for example when the user
     * comes back from the store app.
     */
    private val activityLifecycleCallback = object : TapActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            // Resumes of any other activity are ignored.
            if (activity != TapLicenseInternal.getCurrentActivity()) {
                return
            }
            // Skipped while the check-license activity is open or while another license or DLC
            // flow is running, so checks are not duplicated.
            if (activityResultStatus == ACTIVITY_RESULT_STATUS_ACTIVE || isCheckingLicense || isCheckingDLC) {
                return
            }
            // COMPLETED means onCheckLicenseActivityResult has already handled this return. The
            // status is used up once, so the next resume checks again.
            if (activityResultStatus == ACTIVITY_RESULT_STATUS_COMPLETED) {
                activityResultStatus = ACTIVITY_RESULT_STATUS_IDLE
                return
            }
            // Set before the async work starts, so later resumes return early.
            isCheckingLicense = true
            runAsync {
                val service = if (isCheckingCNLicense) cnIabService else globalIabService
                // When the service is not installed, nothing is reported.
                if (service.hasInstalled) {
                    checkLicenseInternal(service, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            notifyLicenseResult(result, false)
                        }

                        override fun onFail(exception: TapTapException) {
                            notifyLicenseResult(false, false)
                        }
                    })
                }
                isCheckingLicense = false
            }
        }

        // Teardown happens only after a successful license result. finishLicenseCheck still
        // ignores any activity other than the current one.
        override fun onActivityDestroyed(activity: Activity) {
            if (hasLicensed.get()) {
                finishLicenseCheck(activity)
            }
        }
    }

    /**
     * Holds the last result passed to notifyLicenseResult. It is read on activity destroy to
     * decide whether to tear down.
     */
    private val hasLicensed = AtomicBoolean(false)

    /**
     * IDLE, then ACTIVE while the activity launched by checkLicenseWithIntent is open, then
     * COMPLETED from its result until the next resume.
     */
    private var activityResultStatus = ACTIVITY_RESULT_STATUS_IDLE
    /**
     * Random value in 0..999 that onActivityResult compares against. It is -1 until the first
     * launch.
     */
    private var licenseRandomRequestCode = -1
    /**
     * Session id attached to every checkLicense tracker event of one check.
     */
    internal var currentLicenseSessionId: String = ""
    /**
     * SKUs from the latest query, each reported by getCurrentSkuList. A purchase clears it.
     */
    private val dlcSkuList = mutableListOf<String>()
    private var hasReceiverRegistered = false
    internal var dlcRandomRequestCode = -1
    /**
     * 0 for a query, 1 for a purchase, -1 before any DLC request. onDlcActivityResult branches on
     * it.
     */
    internal var currentDlcCmd = -1
    /**
     * SKU of the purchase in flight, used when its result arrives.
     */
    private var purchasingSkuId: String = ""
    private var currentPurchaseSessionId: String = ""

    internal var isCheckingLicense: Boolean = false

    private var isCheckingDLC: Boolean = false
    private var licenseCheckingDialog: TapLicenseAlertDialog? = null

    companion object {
        private const val TAG = "LICENSE_FRAGMENT_TAG"

        /**
         * Values of activityResultStatus.
         */
        private const val ACTIVITY_RESULT_STATUS_IDLE = 0
        private const val ACTIVITY_RESULT_STATUS_ACTIVE = 1
        private const val ACTIVITY_RESULT_STATUS_COMPLETED = 2

        /**
         * Returns the fragment attached to the activity, adding a new one if none exists.
         */
        fun launch(activity: Activity): TapLicenseFragment {
            // Reuses the fragment found by TAG, so repeated calls on one activity share one
            // fragment and its state. On N and later, commitNow attaches it before returning;
            // older versions commit asynchronously.
            activity.fragmentManager.let {
                val existFragment = it.findFragmentByTag(TAG) as? TapLicenseFragment
                return if (existFragment != null) {
                    existFragment
                } else {
                    TapLicenseFragment().apply {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            it.beginTransaction().add(this, TAG).commitNowAllowingStateLoss()
                        } else {
                            it.beginTransaction().add(this, TAG).commitAllowingStateLoss()
                        }
                    }
                }
            }
        }
    }

    /**
     * forceCheck skips the cached local license. Callbacks are registered before the install check
     * so the dialog flows that follow can still reach this fragment.
     */
    fun checkLicense(forceCheck: Boolean) {
        currentLicenseSessionId = generateSessionId()
        LicenseTracker.trackStart(
            action = "checkLicense",
            sessionId = currentLicenseSessionId,
            params = mapOf("license_type" to if (forceCheck) "tap_license" else "local_license")
        )

        TapLicenseInternal.registerLicenseCallback(this)
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(activityLifecycleCallback)

        // When neither service is installed, only the not-installed dialog is shown; no result is
        // sent.
        if (!cnIabService.hasInstalled && !globalIabService.hasInstalled) {
            UIUtil.showNotInstalledDialog(activity, dialogClickListener)
            return
        }

        // A cached license succeeds at once without contacting any service.
        if (!forceCheck && LicenseSettings.getLicensed()) {
            TapLicenseInternal.notifyLicenseSuccess("settings licensed")
            LicenseTracker.trackSuccess(
                action = "checkLicense",
                sessionId = currentLicenseSessionId,
                params = mapOf("license_type" to "local_license")
            )
            return
        }

        // With both services installed, the CN service is checked first, then the global one, and
        // the chooser dialog opens if neither is licensed.
        if (cnIabService.hasInstalled && globalIabService.hasInstalled) {
            checkLicenseBothRegion()
        } else if (cnIabService.hasInstalled) {
            runAsync {
                checkLicenseInternal(cnIabService)
            }
        } else if (globalIabService.hasInstalled) {
            runAsync {
                checkLicenseInternal(globalIabService)
            }
        }

    }

    /**
     * Synchronized on the fragment, as purchaseDLC is, so the SKU list and DLC state are replaced
     * in one step.
     */
    @Synchronized
    fun queryDLC(skuList: List<String>) {
        isCheckingDLC = true

        TapLicenseInternal.registerDLCCallback(this)

        dlcSkuList.clear()
        dlcSkuList.addAll(skuList)

        // Posted to the main thread because it starts an activity.
        runOnMain {
            var installed = false
            Intent().apply {
                action = "com.play.taptap.billing.InAppBillingAct"
                putExtra("cmd", "query")
                putExtra("pkg", activity.packageName)
                // "1" in the test environment, otherwise "0".
                putExtra("testMode", if (TapLicenseInternal.isTestEnvironment) "1" else "0")
                setPackage(billingPackageName())
            }.also { intent ->
                try {
                    // Resolving first shows whether the billing app has this activity. When
                    // nothing matches, or the lookup throws, the not-installed dialog is shown and
                    // no query result is sent.
                    val list = activity.packageManager.queryIntentActivities(intent, 0)
                    if (list.isNotEmpty()) {
                        installed = true
                        // The random code routes the result back; command 0 marks a query.
                        dlcRandomRequestCode = Random.nextInt(0, 1000)
                        currentDlcCmd = 0
                        startActivityForResult(intent, dlcRandomRequestCode)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            if (!installed) {
                UIUtil.showNotInstalledDialog(activity, dialogClickListener)
            }
        }
    }

    @Synchronized
    fun purchaseDLC(skuId: String) {
        isCheckingDLC = true

        // Clearing the list leaves later query reports empty until the next query.
        dlcSkuList.clear()
        purchasingSkuId = skuId

        currentPurchaseSessionId = generateSessionId()
        LicenseTracker.trackStart(
            action = "purchaseDLC",
            sessionId = currentPurchaseSessionId,
            params = mapOf("sku_id" to skuId)
        )

        runOnMain {
            try {
                // Only SKUs that have details in the inventory can be bought. Otherwise status -1
                // is reported without launching anything.
                if (!TapLicenseInternal.getDLCInventory().hasDetails(skuId)) {
                    notifyPurchaseDLCResult(skuId, -1)
                    return@runOnMain
                }
                val purchaseInfo = TapLicenseInternal.getDLCInventory().getPurchaseInfo(skuId)
                Intent().apply {
                    action = "com.play.taptap.billing.InAppBillingAct"
                    putExtra("cmd", "order")
                    putExtra("pkg", activity.packageName)
                    // Missing purchase details are sent as null extras.
                    putExtra("sku", purchaseInfo?.id?.toString())
                    putExtra("price", purchaseInfo?.price)
                    putExtra("title", purchaseInfo?.title)
                    putExtra("description", purchaseInfo?.description)
                    putExtra("testMode", if (TapLicenseInternal.isTestEnvironment) "1" else "0")
                    setPackage(billingPackageName())
                }.also { intent ->
                    dlcRandomRequestCode = Random.nextInt(0, 1000)
                    // Command 1 marks a purchase for onDlcActivityResult.
                    currentDlcCmd = 1
                    startActivityForResult(intent, dlcRandomRequestCode)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Rebuilds the shared DLC inventory from a JSON payload holding a "list" array. Null or empty
     * input leaves the inventory as it was.
     */
    private fun initInventory(purchasedData: String?) {
        purchasedData ?: return
        if (purchasedData.isEmpty()) {
            return
        }
        try {
            val jsonObj = JSONObject(purchasedData)
            val jsonArr = jsonObj.optJSONArray("list")
            // Runs after the outer object has parsed, so malformed JSON leaves the old inventory
            // in place.
            TapLicenseInternal.getDLCInventory().clear()
            if (null != jsonArr && jsonArr.length() > 0) {
                for (i in 0 until jsonArr.length()) {
                    val jsonString = jsonArr.optJSONObject(i).toString()
                    // An entry that fails to decode is logged and passed to addPurchaseInfo as
                    // null.
                    val purchaseInfo: PurchaseInfo? = if (jsonString.isEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<PurchaseInfo>(jsonString)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                    TapLicenseInternal.getDLCInventory().addPurchaseInfo(purchaseInfo)
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Maps each queried SKU to 1 if the inventory marks it purchased, else 0. For example, list
     * [a, b] with only a bought gives {a=1, b=0}.
     */
    private fun getCurrentSkuList(): HashMap<String, Int> {
        val rs = hashMapOf<String, Int>()
        dlcSkuList.forEach {
            rs[it] = if (TapLicenseInternal.getDLCInventory().hasPurchased(it)) 1 else 0
        }
        return rs
    }

    /**
     * Both checks are silent, so no app is opened by itself. The CN service goes first; a false
     * result or a failure moves on to the global service, and a second false result or failure
     * opens the chooser. A true result ends the chain because checkLicenseInternal has already
     * notified success and torn down.
     */
    private fun checkLicenseBothRegion() {
        runAsync {
            checkLicenseInternal(cnIabService, true, object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    if (result) {
                        return
                    }
                    checkLicenseInternal(globalIabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            if (result) {
                                return
                            }
                            showLicenseChooserDialog()
                        }

                        override fun onFail(exception: TapTapException) {
                            showLicenseChooserDialog()
                        }

                    })
                }

                override fun onFail(exception: TapTapException) {
                    checkLicenseInternal(globalIabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            if (result) {
                                return
                            }
                            showLicenseChooserDialog()
                        }

                        override fun onFail(exception: TapTapException) {
                            showLicenseChooserDialog()
                        }

                    })
                }
            })
        }
    }

    /**
     * Posted to main because async callbacks call it.
     */
    internal fun showLicenseChooserDialog() {
        runOnMain {
            val cnRes = TapIconTitle(cnIabService.drawable, cnIabService.label)
            val globalRes = TapIconTitle(globalIabService.drawable, globalIabService.label)
            UIUtil.showLicenseChooserDialog(activity, dialogClickListener, cnRes, globalRes)
        }
    }

    /**
     * Connects to the service, then asks it for the license, and gives the raw result to callback
     * first. Licensed: tracks success, tears down, notifies and destroys the service. Unlicensed
     * and not silent: opens the app and shows the waiting dialog. Unlicensed and silent: only the
     * callback learns of it. onFailure receives only what the connect call throws synchronously.
     */
    internal fun checkLicenseInternal(
        service: AbsIabService,
        silence: Boolean = false,
        callback: TapTapCallback<Boolean>? = null
    ) {
        if (!service.hasInstalled) {
            return
        }

        TapLogger.logi("TapLicense", "start checkLicenseInternal: service=$service, silence=$silence")

        // Records the region before connecting, so later flows target the same app.
        isCheckingCNLicense = service is CNIabService

        // Only ever set inside the checkLicense callback.
        var licensed = false

        runCatching {
            service.connect(object : TapTapCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    service.checkLicense(object : TapTapCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            licensed = result
                            callback?.onSuccess(licensed)
                            TapLogger.logi(
                                "TapLicense",
                                "checkLicenseInternal result: success=$result, service=$service, licensed=$licensed"
                            )
                            if (!licensed && !silence) {
                                // Dialog work and launching the app run on the main thread.
                                runOnMain {
                                    service.openTapTap()
                                    showLicenseCheckingDialog()
                                }
                            } else if (licensed) {
                                LicenseTracker.trackSuccess(
                                    action = "checkLicense",
                                    sessionId = currentLicenseSessionId,
                                    params = mapOf("license_type" to "tap_license")
                                )
                                finishLicenseCheck(activity)
                                TapLicenseInternal.notifyLicenseSuccess("licensed")
                                service.destroy()
                            }
                        }

                        override fun onFail(exception: TapTapException) {
                            callback?.onFail(exception)
                            LicenseTracker.trackFail(
                                action = "checkLicense",
                                sessionId = currentLicenseSessionId,
                                params = mapOf("license_type" to "tap_license"),
                                error_code = -1,
                                error_message = exception.message
                            )
                        }
                    })
                }

                override fun onFail(exception: TapTapException) {
                }
            })
        }.onFailure {
            callback?.onFail(TapTapException("checkLicenseInternal failed: cause=${it.message}"))
            TapLogger.loge("TapLicense", "checkLicenseInternal failed: cause=${it.message}", it)
            LicenseTracker.trackFail(
                action = "checkLicense",
                sessionId = currentLicenseSessionId,
                params = mapOf("license_type" to "tap_license"),
                error_code = -1,
                error_message = it.message
            )
        }
    }

    /**
     * needNotifyUser is true only from onCheckLicenseActivityResult; silent re-checks pass false
     * and send no success callback. On failure, the billing app's check-license activity is
     * launched if it resolves; otherwise the not-licensed dialog is shown.
     */
    internal fun notifyLicenseResult(isSuccess: Boolean, needNotifyUser: Boolean) {
        // Resets the status so the next resume can check again.
        activityResultStatus = ACTIVITY_RESULT_STATUS_IDLE
        // Stored for onActivityDestroyed.
        hasLicensed.set(isSuccess)
        if (isSuccess) {
            if (needNotifyUser) {
                LicenseTracker.trackSuccess(
                    action = "checkLicense",
                    sessionId = currentLicenseSessionId,
                    params = mapOf("license_type" to "tap_license")
                )
                TapLicenseInternal.notifyLicenseSuccess("license success")
            }
            runOnMain {
                hideLicenseCheckingDialog()
                moveGameToFront()
                finishLicenseCheck(activity)
            }
        } else {
            runOnMain {
                val licenseIntent = getLicenseCheckIntent()
                // The activity can be null if the fragment has been detached, which leads to the
                // dialog branch.
                val resolveInfo = activity?.packageManager?.queryIntentActivities(licenseIntent, 0)
                if (resolveInfo.isNullOrEmpty()) {
                    UIUtil.showNotLicensedDialog(activity, dialogClickListener)
                } else {
                    checkLicenseWithIntent(licenseIntent)
                }
            }
        }
    }

    private fun notifyQueryDLCResult(resultCode: Int, resultList: HashMap<String, Int>?) {
        isCheckingDLC = false
        TapLicenseInternal.notifyQueryDLCResult(resultCode, resultList)
    }

    /**
     * Status 1 means purchased and is tracked as a success; 0 (not purchased) and -1 (failed) are
     * tracked as failures.
     */
    internal fun notifyPurchaseDLCResult(skuId: String, status: Int) {
        isCheckingDLC = false
        TapLicenseInternal.notifyPurchaseDLCResult(skuId, status)
        if (status == 1) {
            LicenseTracker.trackSuccess(
                action = "purchaseDLC",
                sessionId = currentPurchaseSessionId,
                params = mapOf("sku_id" to skuId)
            )
        } else {
            LicenseTracker.trackFail(
                action = "purchaseDLC",
                sessionId = currentPurchaseSessionId,
                params = mapOf("sku_id" to skuId),
                error_code = -1,
                error_message = "purchase dlc failed"
            )
        }
    }

    /**
     * ACTIVE keeps the resume callback from re-checking while the activity is open. A failed
     * launch resets it to IDLE.
     */
    private fun checkLicenseWithIntent(licenseIntent: Intent) {
        activityResultStatus = ACTIVITY_RESULT_STATUS_ACTIVE
        licenseRandomRequestCode = Random.nextInt(0, 1000)
        try {
            startActivityForResult(licenseIntent, licenseRandomRequestCode)
        } catch (t: Throwable) {
            t.printStackTrace()
            activityResultStatus = ACTIVITY_RESULT_STATUS_IDLE
        }
    }

    /**
     * Builds the request for the billing app's check-license activity, in the package chosen by
     * billingPackageName.
     */
    private fun getLicenseCheckIntent(): Intent {
        return Intent().apply {
            action = "com.play.taptap.billing.CheckLicenseAct"
            putExtra("apiVersion", 3)
            putExtra("packageName", activity?.packageName)
            putExtra("wakeUp", 0)
            putExtra("testMode", if (TapLicenseInternal.isTestEnvironment) "1" else "0")
            setPackage(billingPackageName())
        }
    }

    /**
     * The CN package when the last check was CN; otherwise the global package if installed, else
     * the CN package as a fallback.
     */
    private fun billingPackageName() = when {
        isCheckingCNLicense -> cnIabService.getPackageName()
        globalIabService.hasInstalled -> globalIabService.getPackageName()
        else -> cnIabService.getPackageName()
    }

    /**
     * Returns the host's task to the front after a successful check.
     * ActivityManager.moveTaskToFront requires the REORDER_TASKS permission.
     */
    private fun moveGameToFront() {
        activity?.let {
            val taskId = it.taskId
            val manager = it.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME)
        }
    }

    /**
     * Replaces any open waiting dialog and registers licenseReceiver once. hasReceiverRegistered
     * prevents a second registration until finishLicenseCheck unregisters it.
     */
    internal fun showLicenseCheckingDialog() {
        hideLicenseCheckingDialog()
        licenseCheckingDialog = UIUtil.showLicenseCheckingDialog(activity)
        if (!hasReceiverRegistered) {
            // From API 33 an export flag is passed; EXPORTED lets broadcasts from other apps reach
            // the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity?.registerReceiver(
                    licenseReceiver,
                    receiverFilter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                activity?.registerReceiver(licenseReceiver, receiverFilter)
            }
            hasReceiverRegistered = true
        }
    }

    private fun hideLicenseCheckingDialog() {
        licenseCheckingDialog?.dismiss()
        licenseCheckingDialog = null
    }

    /**
     * On a license-change broadcast, runs a silent re-check of the last region and passes the
     * result to notifyLicenseResult. isCheckingLicense drops broadcasts that arrive while a check
     * is running, and both callbacks clear it.
     */
    private val licenseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (isCheckingLicense == true) {
                return
            }
            isCheckingLicense = true

            runAsync {
                if (isCheckingCNLicense) {
                    checkLicenseInternal(cnIabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            isCheckingLicense = false
                            notifyLicenseResult(result, false)
                        }

                        override fun onFail(exception: TapTapException) {
                            isCheckingLicense = false
                            notifyLicenseResult(false, false)
                        }
                    })
                } else {
                    checkLicenseInternal(globalIabService, true, object : TapTapCallback<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            isCheckingLicense = false
                            notifyLicenseResult(result, false)
                        }

                        override fun onFail(exception: TapTapException) {
                            isCheckingLicense = false
                            notifyLicenseResult(false, false)
                        }
                    })
                }
            }
        }

    }

    /**
     * Posted to main. Uses the fragment's manager, falls back to the activity's, and does nothing
     * when neither is available.
     */
    private fun removeSelf() {
        runOnMain {
            val fm = fragmentManager ?: activity?.fragmentManager ?: return@runOnMain
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fm.beginTransaction().remove(this).commitNowAllowingStateLoss()
            } else {
                fm.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }
    }

    override fun onLicenseSuccess() {
        removeSelf()
    }

    /**
     * Each DLC result ends this fragment's part: it removes itself and stops listening.
     */
    override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {
        removeSelf()
        TapLicenseInternal.unregisterDLCCallback(this)
    }

    override fun onPurchaseResult(skuId: String, status: Int) {
        removeSelf()
        TapLicenseInternal.unregisterDLCCallback(this)
    }

    /**
     * Acts only for the activity TapLicenseInternal reports as current, so destroying any other
     * activity leaves the flow running. A failed unregister is printed and the flag is still
     * cleared.
     */
    internal fun finishLicenseCheck(activity: Activity?) {
        activity ?: return
        if (activity == TapLicenseInternal.getCurrentActivity()) {
            TapLicenseInternal.unregisterLicenseCallback(this)
            TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(activityLifecycleCallback)
            cnIabService.destroy()
            globalIabService.destroy()
            if (hasReceiverRegistered) {
                kotlin.runCatching {
                    activity.unregisterReceiver(licenseReceiver)
                }.onFailure {
                    it.printStackTrace()
                }
                hasReceiverRegistered = false
            }
        }
    }

    /**
     * Both flows draw request codes from 0..999, and the license code is compared first.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == licenseRandomRequestCode) {
            onCheckLicenseActivityResult(resultCode, data)
        } else if (requestCode == dlcRandomRequestCode) {
            onDlcActivityResult(resultCode, data)
        }
    }

    /**
     * Purchase data is saved whenever RESULT_OK carries it, but only RESPONSE_CODE 0 rebuilds the
     * inventory; a missing code reads as 6. Query results are 0 with the per-SKU map, or 2 with
     * null. Purchase results are 1 or 0 from the inventory, or -1 on a failure or any result other
     * than RESULT_OK.
     */
    private fun onDlcActivityResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val result = data?.getIntExtra("RESPONSE_CODE", 6)
            val purchaseData = data?.getStringExtra("INAPP_PURCHASE_DATA")
            if (purchaseData != null) {
                LicenseSettings.savePurchaseData(purchaseData)
            }
            if (result == 0) {
                initInventory(purchaseData)
                when (currentDlcCmd) {
                    0 -> {
                        // query
                        notifyQueryDLCResult(0, getCurrentSkuList())
                    }

                    1 -> {
                        // purchase
                        val hasPurchased =
                            TapLicenseInternal.getDLCInventory().hasPurchased(purchasingSkuId)
                        notifyPurchaseDLCResult(
                            purchasingSkuId,
                            if (hasPurchased) 1 else 0
                        )
                    }
                }
            } else {
                when (currentDlcCmd) {
                    0 -> {
                        notifyQueryDLCResult(2, null)
                    }

                    1 -> {
                        notifyPurchaseDLCResult(purchasingSkuId, -1)
                    }
                }
            }
        } else {
            when (currentDlcCmd) {
                0 -> {
                    notifyQueryDLCResult(2, null)
                }

                1 -> {
                    notifyPurchaseDLCResult(purchasingSkuId, -1)
                }
            }
        }
    }

    /**
     * COMPLETED makes the host's next resume skip its re-check once. The app counts as licensed
     * only for RESULT_OK with RESPONSE_CODE 0.
     */
    private fun onCheckLicenseActivityResult(resultCode: Int, data: Intent?) {
        activityResultStatus = ACTIVITY_RESULT_STATUS_COMPLETED
        hideLicenseCheckingDialog()
        val licensed = if (resultCode == Activity.RESULT_OK) {
            val response = data?.getIntExtra("RESPONSE_CODE", 6)
            response == 0
        } else {
            false
        }
        if (licensed) {
            // The first success saves licensedDate. A later success saves licenseAfterFiveDays
            // once, and after that neither value changes.
            if (LicenseSettings.licensedDate == 0L) {
                LicenseSettings.saveLicensedDate()
            } else if (LicenseSettings.licenseAfterFiveDays == 0L) {
                LicenseSettings.saveLicenseAfterFiveDays()
            }
            notifyLicenseResult(true, true)
        } else {
            // An unlicensed result shows the dialog and sends no failure callback.
            UIUtil.showNotLicensedDialog(activity, dialogClickListener)
        }
    }

}
