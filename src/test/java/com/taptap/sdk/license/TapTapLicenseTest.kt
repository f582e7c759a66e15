/*
 * Exercises the public TapTapLicense API end to end under Robolectric. StoreDevice installs store
 * packages, their billing services and the store activities that should resolve. Each test starts
 * from a fresh MainActivity and a reset, re-initialised module. The license callback counts
 * successes in licensed, and the DLC callback appends result pairs to dlcResults. Checks and DLC
 * calls finish on the main looper and in the module's background coroutines, so tests call waitFor
 * or settle before asserting. Assertions then read dialog panels by view id, started intents from
 * the activity shadow, and the dates the module keeps in KVUtil.
 */
package com.taptap.sdk.license

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import albenix.MainActivity
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.license.StoreDevice.CN
import com.taptap.sdk.license.StoreDevice.GLOBAL
import com.taptap.sdk.license.StoreDevice.shown
import com.taptap.sdk.license.StoreDevice.text
import com.taptap.sdk.license.internal.TapLicenseInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TapTapLicenseTest {
    /**
     * Kept so tests can pause and resume the activity, which is how coming back from a store app
     * is simulated.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: Activity
    /**
     * Tests compare this count to exact numbers, so an extra callback call would show up.
     */
    private var licensed = 0
    private val licenseCallback = object : TapTapLicenseCallback {
        override fun onLicenseSuccess() {
            licensed++
        }
    }
    /**
     * Query results arrive as (code, map) pairs and purchases as (sku, status) pairs, in arrival
     * order; tests remove index 0 after each wait.
     */
    private val dlcResults = mutableListOf<Any?>()
    private val dlcCallback = object : TapTapDLCCallback {
        override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {
            dlcResults += resultCode to resultList
        }

        override fun onPurchaseResult(skuId: String, status: Int) {
            dlcResults += skuId to status
        }
    }

    @Before
    fun setUp() {
        // setup() runs create, start and resume, so the activity is already resumed when the SDK
        // starts.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        StoreDevice.startSdk(activity)
        TapTapLicense.registerLicenseCallback(licenseCallback)
        // With the same callback registered twice, waits such as licensed == 1 can only be met if
        // a duplicate registration is not called twice; a double call would jump the count from 0
        // to 2.
        TapTapLicense.registerLicenseCallback(licenseCallback)
        TapTapLicense.registerDLCCallback(dlcCallback)
    }

    /**
     * True while the newest showing dialog has its loading panel visible; this is how tests see
     * that a check is waiting on the store app.
     */
    private fun loadingShown() = StoreDevice.latestDialog()?.shown(R.id.dialog_loading_container) == true

    @Test
    fun registrationBeforeInitThrows() {
        // Clearing the flag after setUp's init brings back the not-initialised state without
        // restarting the SDK.
        TapLicenseInternal.hasInitialed.set(false)
        for (call in listOf({ TapTapLicense.registerLicenseCallback(licenseCallback) },
                { TapTapLicense.registerDLCCallback(dlcCallback) },
                { TapTapLicense.unregisterLicenseCallback(licenseCallback) })) {
            try {
                call()
                // Reached only when call() returned normally; a TapSdkException skips this line
                // and the loop moves on to the next call.
                throw AssertionError("no TapSdkException")
            } catch (expected: TapSdkException) {
            }
        }
    }

    @Test
    fun noStoreAppShowsTheDownloadDialogWhoseButtonOpensTheWebPage() {
        // With no store package installed, the check ends in the install dialog and never reaches
        // a billing service.
        TapTapLicense.checkLicense(activity)
        StoreDevice.settle()

        val dialog = StoreDevice.latestDialog()!!
        assertTrue(dialog.shown(R.id.dialog_install_container))
        assertEquals(activity.getString(R.string.license_alert_download_taptap), dialog.text(R.id.dialog_install_message))
        // With no store app installed, the install button opens the store's mobile web page, the
        // same page CNIabService.openTapTap falls back to.
        dialog.findViewById<android.view.View>(R.id.dialog_install_button).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.taptap.com/mobile", opened.dataString)
        assertEquals(0, licensed)
    }

    @Test
    fun aLicenseOnTheDeviceCountsForFiveDaysOrWithTheAfterFiveDaysMark() {
        StoreDevice.installStore(CN, "Store")
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        // A license date one day old is within five days, so the check succeeds without a dialog
        // and the license fragment is removed afterwards.
        KVUtil.putLong("last_licensed_date", System.currentTimeMillis() - day)
        TapTapLicense.checkLicense(activity)
        StoreDevice.waitFor { licensed == 1 && activity.fragmentManager.findFragmentByTag("LICENSE_FRAGMENT_TAG") == null }
        assertNull(StoreDevice.latestDialog())

        // At six days old the date is past the window, so the check goes to the store app and
        // shows loading, and licensed stays at 1.
        KVUtil.putLong("last_licensed_date", System.currentTimeMillis() - 6 * day)
        TapTapLicense.checkLicense(activity)
        StoreDevice.waitFor { loadingShown() }
        assertEquals(1, licensed)

        // The separate last_licensed_date_five_days mark, three days old, is enough by itself
        // while last_licensed_date is still six days old, so the count reaches 2.
        KVUtil.putLong("last_licensed_date_five_days", System.currentTimeMillis() - 3 * day)
        TapTapLicense.checkLicense(activity)
        StoreDevice.waitFor { licensed == 2 }
    }

    @Test
    fun oneStoreAppChecksThroughItsBillingService() {
        // installStore's default responseCode is 1, so the first check is not licensed.
        val service = StoreDevice.installStore(CN, "Store")
        TapTapLicense.checkLicense(activity)
        StoreDevice.waitFor { loadingShown() }
        // After an unlicensed reply, the module starts the store app with its package set.
        assertEquals(CN, shadowOf(activity).nextStartedActivity.`package`)
        assertEquals(0, licensed)

        controller.pause().resume() // back from the store app, still unpaid: "not licensed", then loading again
        // The not-licensed result shows the install dialog, and clicking its button runs the check
        // again, which shows loading.
        StoreDevice.waitFor { StoreDevice.latestDialog()?.shown(R.id.dialog_install_container) == true }
        StoreDevice.latestDialog()!!.findViewById<android.view.View>(R.id.dialog_install_button).performClick()
        StoreDevice.waitFor { loadingShown() }

        // From here on the billing service answers 0, and the LICENSE_CHANGED broadcast makes the
        // module ask it again.
        service.responseCode = 0
        activity.sendBroadcast(Intent("com.taptap.sdk.license.LICENSE_CHANGED"))
        StoreDevice.waitFor { licensed == 1 }
        // After success the billing service is unbound and no dialog is left showing.
        assertTrue(shadowOf(activity.application).boundServiceConnections.isEmpty())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // Licensed, the game is moved to the front, which needs this permission.
        assertTrue(Manifest.permission.REORDER_TASKS in activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }

    @Test
    fun twoUnlicensedStoreAppsOfferAChoiceThatRunsThatAppsCheck() {
        // Two installed apps, both answering 1 by default, lead to the chooser dialog rather than
        // opening either app.
        StoreDevice.installStore(CN, "Store CN")
        StoreDevice.installStore(GLOBAL, "Store Global")
        TapTapLicense.checkLicense(activity)
        StoreDevice.waitFor { StoreDevice.latestDialog()?.shown(R.id.dialog_choose_container) == true }

        val chooser = StoreDevice.latestDialog()!!
        // Each label comes from the package's nonLocalizedLabel, read through AbsIabService.label.
        assertEquals("Store CN", chooser.text(R.id.dialog_choose_cn_tv))
        assertEquals("Store Global", chooser.text(R.id.dialog_choose_global_tv))
        // Choosing the global app runs that app's check; once it shows loading, the started intent
        // targets that package.
        chooser.findViewById<android.view.View>(R.id.dialog_open_global_button).performClick()
        StoreDevice.waitFor { loadingShown() }
        assertEquals(GLOBAL, shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun theCheckLicenseActivityDecidesWhenTheServiceSaysNo() {
        StoreDevice.installStore(CN, "Store")
        // Once CheckLicenseAct resolves, the decision after LICENSE_CHANGED comes from that
        // activity's result.
        StoreDevice.addStoreActivity(CN, "com.play.taptap.billing.CheckLicenseAct")
        TapTapLicense.checkLicense(activity)
        StoreDevice.waitFor { loadingShown() }

        // Removes the store-app launch from the queue, so the next started-for-result intent is
        // the license activity.
        shadowOf(activity).nextStartedActivityForResult // the store app, opened
        activity.sendBroadcast(Intent("com.taptap.sdk.license.LICENSE_CHANGED"))
        StoreDevice.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val refused = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CN, refused.`package`)
        // Outside the test environment testMode is the string 0; the test-mode test below expects
        // 1.
        assertEquals("0", refused.getStringExtra("testMode"))
        // An OK result with RESPONSE_CODE 1 is a refusal, and the install dialog then shows the
        // license-no message.
        shadowOf(activity).receiveResult(refused, Activity.RESULT_OK, Intent().putExtra("RESPONSE_CODE", 1))
        StoreDevice.settle()
        assertTrue(StoreDevice.latestDialog()!!.shown(R.id.dialog_install_container))
        assertEquals(activity.getString(R.string.license_alert_license_no),
            StoreDevice.latestDialog()!!.text(R.id.dialog_install_message))

        activity.sendBroadcast(Intent("com.taptap.sdk.license.LICENSE_CHANGED"))
        StoreDevice.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val granted = shadowOf(activity).nextStartedActivityForResult.intent
        // RESPONSE_CODE 0 grants the license and stores last_licensed_date.
        shadowOf(activity).receiveResult(granted, Activity.RESULT_OK, Intent().putExtra("RESPONSE_CODE", 0))
        StoreDevice.waitFor { licensed == 1 }
        assertTrue(KVUtil.getLong("last_licensed_date") > 0)
    }

    @Test
    fun dlcQueryAndPurchaseGoThroughTheBillingActivity() {
        // Only the billing activity is made resolvable, so the DLC query and order below go
        // through startActivityForResult.
        StoreDevice.addStoreActivity(CN, "com.play.taptap.billing.InAppBillingAct")
        // With no query made yet, purchasing sku 1 reports status -1.
        TapTapLicense.purchaseDLC(activity, "1")
        StoreDevice.waitFor { dlcResults.isNotEmpty() }
        assertEquals("1" to -1, dlcResults.removeAt(0))

        TapTapLicense.queryDLC(activity, listOf("1", "2"))
        StoreDevice.settle()
        val query = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("query", query.getStringExtra("cmd"))
        // Item 1 is bought and has a price and title; item 2 is not bought.
        val data = """{"list":[{"id":1,"isBought":true,"price":"6.00","title":"Act 2"},{"id":2,"isBought":false}]}"""
        shadowOf(activity).receiveResult(query, Activity.RESULT_OK,
            Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data))
        StoreDevice.waitFor { dlcResults.isNotEmpty() }
        // The query reply maps each id, as a string key, to 1 for bought or 0 for not: here 1 → 1
        // and 2 → 0.
        assertEquals(0 to hashMapOf("1" to 1, "2" to 0), dlcResults.removeAt(0))
        // The raw INAPP_PURCHASE_DATA is kept and returned as is by getLocalLicensedData.
        assertEquals(data, TapTapLicense.getLocalLicensedData())

        TapTapLicense.purchaseDLC(activity, "1")
        StoreDevice.settle()
        val order = shadowOf(activity).nextStartedActivityForResult.intent
        // The order intent carries cmd order, the sku, and that sku's price and title from the
        // last query: 6.00 and Act 2.
        assertEquals(listOf("order", "1", "6.00", "Act 2"), listOf("cmd", "sku", "price", "title").map { order.getStringExtra(it) })
        shadowOf(activity).receiveResult(order, Activity.RESULT_OK,
            Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data))
        StoreDevice.waitFor { dlcResults.isNotEmpty() }
        // When the reply lists the sku as bought, the purchase status is 1.
        assertEquals("1" to 1, dlcResults.removeAt(0))

        TapTapLicense.queryDLC(activity, listOf("1"))
        StoreDevice.settle()
        // A cancelled query with no data reports code 2 and a null map.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        StoreDevice.waitFor { dlcResults.isNotEmpty() }
        assertEquals(2 to null, dlcResults.removeAt(0))

        // Six days back is 6 × 86,400,000 ms; once the purchase date is that old, the stored data
        // is no longer returned.
        KVUtil.putLong("last_purchased_date", System.currentTimeMillis() - 6 * 24 * 60 * 60 * 1000L)
        assertNull(TapTapLicense.getLocalLicensedData())
    }

    @Test
    fun testModeTipsFollowTheResumedActivityAndBillingIntentsSayTestMode() {
        // Turning test mode on puts a tips view into the resumed activity; testModeTipsView is
        // read with get(), and the view must be attached.
        TapTapLicense.setTestEnvironment(activity, true)
        StoreDevice.settle()
        val tips = TapLicenseInternal.testModeTipsView!!.get()!!
        assertTrue(tips.isAttachedToWindow)

        // Pausing detaches the tips, and resuming attaches them again.
        controller.pause()
        StoreDevice.settle()
        assertTrue(!tips.isAttachedToWindow)
        controller.resume()
        StoreDevice.settle()
        assertTrue(tips.isAttachedToWindow)

        StoreDevice.addStoreActivity(CN, "com.play.taptap.billing.InAppBillingAct")
        TapTapLicense.queryDLC(activity, listOf("1"))
        StoreDevice.settle()
        // In the test environment, billing intents carry testMode 1.
        assertEquals("1", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("testMode"))

        controller.pause() // another activity comes to the front; the last module call was in the first
        val other = Robolectric.buildActivity(MainActivity::class.java).create().start().visible().resume().get()
        StoreDevice.settle()
        // The tips end up attached while the new activity is resumed, even though the first
        // activity, where the last module call came from, is paused.
        assertTrue(tips.isAttachedToWindow)
        // Turning test mode off from the other activity removes the tips.
        TapTapLicense.setTestEnvironment(other, false)
        StoreDevice.settle()
        assertTrue(!tips.isAttachedToWindow)
    }
}
