/*
 * Tests the TapModule bridge, which reports license, DLC, login and compliance results as plain
 * numbers and strings through its getters. setUp resets the license module and primes TapTapLogin
 * and TapTapCompliance with the next account, cancel flag and result code. It then sets game
 * status 0 and calls TapModule.init. The login and billing helpers make one call and settle the
 * looper, and only then are the status getters read.
 */
package ralvilin.com.taptoifaction

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import albenix.MainActivity
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.license.R
import com.taptap.sdk.license.StoreDevice
import com.taptap.sdk.license.StoreDevice.CN
import com.taptap.sdk.license.StoreDevice.shown
import com.taptap.sdk.license.internal.TapLicenseInternal
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TapModuleTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.setupActivity(MainActivity::class.java)
        // Clears what an earlier test left in TapLicenseInternal before TapModule.init runs again.
        StoreDevice.resetModule()
        TapTapLogin.nextAccount = TapTapAccount("Ann", "open-1", "ann@example.com", "https://example.com/a.png", "union-1")
        TapTapLogin.nextCancel = false
        TapTapCompliance.nextResultCode = null
        TapModule.setGameStatus(0)
        TapModule.init(activity, "client", "token", true)
    }

    private fun login(complianceCode: Int? = null) {
        // Sets the result code TapTapCompliance reports after the next sign-in; null is the setUp
        // default.
        TapTapCompliance.nextResultCode = complianceCode
        TapModule.login(activity)
        StoreDevice.settle()
    }

    /** Makes the bridge call, then answers the billing activity that it started. */
    private fun billing(call: () -> Unit, responseCode: Int, bought: Boolean? = null) {
        call()
        StoreDevice.settle()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val data = Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", """{"list":[{"id":7,"isBought":$bought,"price":"1.00"}]}""")
        // With bought left null no data is returned, as a cancelled request would do; otherwise
        // the reply lists item 7 with the given isBought.
        shadowOf(activity).receiveResult(request, responseCode, data.takeIf { bought != null })
        StoreDevice.settle()
    }

    @Test
    fun initStartsTheSdkAndTheLicenseModuleAndCheckLicenseUsesItsActivity() {
        assertTrue(TapLogger.enabled)
        val compliance = TapTapSdk.moduleOptions.single() as TapTapComplianceOptions
        // The SDK received only one module option, the compliance options, with showSwitchAccount
        // false and useAgeRange true.
        assertEquals(false to true, compliance.showSwitchAccount to compliance.useAgeRange)
        assertTrue(TapLicenseInternal.hasInitialed.get())
        // Before any DLC call, both statuses read -10.
        assertEquals(-10, TapModule.getFindStatus())
        assertEquals(-10, TapModule.getBuyStatus())

        TapModule.checkLicense()
        StoreDevice.settle()
        val dialog = StoreDevice.latestDialog()!!
        // The dialog's context wraps the activity that init received, which is why checkLicense
        // takes no activity.
        assertSame(activity, (dialog.context as ContextWrapper).baseContext)
        assertTrue(dialog.shown(R.id.dialog_install_container))
    }

    @Test
    fun dlcQueryAndPurchaseGiveFindAndBuyStatus() {
        StoreDevice.addStoreActivity(CN, "com.play.taptap.billing.InAppBillingAct")
        // getBuyStatus(sku) starts a query, and that sku's bought flag becomes the find status: 0
        // here, then 1 on the next call.
        billing({ TapModule.getBuyStatus("7") }, Activity.RESULT_OK, bought = false)
        assertEquals(0, TapModule.getFindStatus())
        billing({ TapModule.getBuyStatus("7") }, Activity.RESULT_OK, bought = true)
        assertEquals(1, TapModule.getFindStatus())

        // A successful purchase sets buy status 1; buying sku 8, which is absent from the last
        // query, sets -1.
        billing({ TapModule.buyGame("7") }, Activity.RESULT_OK, bought = true)
        assertEquals(1, TapModule.getBuyStatus())
        TapModule.buyGame("8")
        StoreDevice.settle()
        assertEquals(-1, TapModule.getBuyStatus())

        billing({ TapModule.getBuyStatus("7") }, Activity.RESULT_CANCELED)
        // A cancelled query sets find status -2.
        assertEquals(-2, TapModule.getFindStatus())
    }

    @Test
    fun signInKeepsTheAccountAndComplianceResultsBecomeStatuses() {
        TapTapCompliance.ageRange = 2
        TapTapCompliance.remainingTime = 600
        login(500)
        assertTrue(TapModule.getAccount())
        assertEquals(listOf("Ann", "open-1", "ann@example.com", "https://example.com/a.png", "union-1"),
            listOf(TapModule.getName(), TapModule.getOpenID(), TapModule.getEmail(), TapModule.getAvatar(), TapModule.getUnionId()))
        assertEquals("union-1", TapTapCompliance.userId)
        // The first read gives 1 and 1 and the next gives 0 and 0, so reading either status resets
        // it to 0.
        assertEquals(1 to 1, TapModule.getLogoStatus() to TapModule.getDoStatus())
        assertEquals(0 to 0, TapModule.getLogoStatus() to TapModule.getDoStatus())

        // With code 500, the logo status follows age range and remaining time: -1 gives 31, 0
        // gives 32, 1 with no time left gives 32, 2 with no time left gives 33, while 2 with 600
        // seconds gave 1 above.
        for ((ageRange, time, logo) in listOf(Triple(-1, 600, 31), Triple(0, 600, 32), Triple(1, 0, 32), Triple(2, 0, 33))) {
            TapTapCompliance.ageRange = ageRange
            TapTapCompliance.remainingTime = time
            login(500)
            assertEquals(logo, TapModule.getLogoStatus())
        }
        // The last login's age range and remaining time stay readable: 2 and 0.
        assertEquals(2 to 0, TapModule.getAgeRange() to TapModule.getRemainingTime())

        // Compliance code → (do status, logo status); for example 1030 gives 30 and 35, and an
        // unlisted code such as 4242 gives 0 and 20.
        val statuses = mapOf(1000 to (10 to 0), 1030 to (30 to 35), 1050 to (40 to 33), 1100 to (50 to 32),
            1200 to (60 to 20), 4242 to (0 to 20))
        for ((code, status) in statuses) {
            // Reading first clears the do status left by the previous login.
            TapModule.getDoStatus()
            login(code)
            assertEquals("code $code", status, TapModule.getDoStatus() to TapModule.getLogoStatus())
        }

        // Logout clears the account and the compliance user id, and every profile getter returns
        // an empty string.
        TapModule.logout()
        assertFalse(TapModule.getAccount())
        assertNull(TapTapCompliance.userId)
        assertEquals(List(5) { "" },
            listOf(TapModule.getName(), TapModule.getOpenID(), TapModule.getEmail(), TapModule.getAvatar(), TapModule.getUnionId()))
    }

    @Test
    fun code1001OpensTheStoreAppOnlyWhileTheGameStatusIsZero() {
        // Code 1001 sets do status 20; with no launcher activity for the store package, the test
        // expects a toast instead of a launch.
        login(1001)
        assertEquals(20, TapModule.getDoStatus())
        assertEquals("未找到应用", ShadowToast.getTextOfLatestToast())

        // Once the store package has a launcher activity, code 1001 starts it.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CN),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = CN; name = "Main" } })
        login(1001)
        assertEquals(CN, shadowOf(activity).nextStartedActivity.component?.packageName)

        shadowOf(activity).clearNextStartedActivities()
        // With game status 1, code 1001 no longer opens the store app.
        TapModule.setGameStatus(1)
        login(1001)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cancelledOrFailedSignInSetsTheLogoStatus() {
        // A cancelled sign-in sets logo status 10, and a sign-in that returns no account sets 20.
        TapTapLogin.nextCancel = true
        login()
        assertEquals(10, TapModule.getLogoStatus())
        TapTapLogin.nextCancel = false
        TapTapLogin.nextAccount = null
        login()
        assertEquals(20, TapModule.getLogoStatus())
    }
}
