/*
 * Holds no state of its own. Everything it forwards ends in TapLicenseInternal, which is why tests
 * reset the module through that object's fields.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.content.Context
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.license.api.LicenseService

/**
 * Listed by Sdk_tap_license_ServiceFactory; the SDK starts it (init) and hands each call on to
 * TapLicenseInternal.
 */
internal class LicenseServiceImpl : LicenseService {
    /**
     * The context is not used. Until TapLicenseInternal.init has run, registering or unregistering
     * callbacks throws TapSdkException, as TapTapLicenseTest shows by clearing hasInitialed.
     */
    override fun init(context: Context) = TapLicenseInternal.init()

    /**
     * forceCheck passes through unchanged; TapTapLicense defaults it to false.
     */
    override fun checkLicense(activity: Activity, forceCheck: Boolean) =
        TapLicenseInternal.checkLicense(activity, forceCheck)

    override fun queryDLC(activity: Activity, skuList: List<String>) = TapLicenseInternal.queryDLC(activity, skuList)

    override fun purchaseDLC(activity: Activity, skuId: String) = TapLicenseInternal.purchaseDLC(activity, skuId)

    override fun registerLicenseCallback(callback: TapTapLicenseCallback) =
        TapLicenseInternal.registerLicenseCallback(callback)

    override fun unregisterLicenseCallback(callback: TapTapLicenseCallback) =
        TapLicenseInternal.unregisterLicenseCallback(callback)

    override fun registerDLCCallback(callback: TapTapDLCCallback) = TapLicenseInternal.registerDLCCallback(callback)

    override fun unregisterDLCCallback(callback: TapTapDLCCallback) = TapLicenseInternal.unregisterDLCCallback(callback)

    override fun setTestEnvironment(activity: Activity, isTest: Boolean) =
        TapLicenseInternal.setTestEnvironment(activity, isTest)

    /**
     * Returns the INAPP_PURCHASE_DATA text kept from the last DLC reply, and null once
     * last_purchased_date is more than five days old, as the tests show with a date six days back.
     */
    override fun getLocalLicensedData(): String? = TapLicenseInternal.getLocalLicensedData()
}
