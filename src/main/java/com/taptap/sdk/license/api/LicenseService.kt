/*
 * The contract that TapTapLicense fetches from the service manager and forwards each of its public
 * calls to. LicenseServiceImpl implements it by delegating every method to TapLicenseInternal, and
 * it also overrides init(context), which comes from ServiceManager.Service.
 */
package com.taptap.sdk.license.api

import android.app.Activity
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.servicemanager.ServiceManager

interface LicenseService : ServiceManager.Service {
    fun checkLicense(activity: Activity, forceCheck: Boolean)

    fun queryDLC(activity: Activity, skuList: List<String>)

    fun purchaseDLC(activity: Activity, skuId: String)

    fun registerLicenseCallback(callback: TapTapLicenseCallback)

    fun unregisterLicenseCallback(callback: TapTapLicenseCallback)

    fun registerDLCCallback(callback: TapTapDLCCallback)

    fun unregisterDLCCallback(callback: TapTapDLCCallback)

    fun setTestEnvironment(activity: Activity, isTest: Boolean)

    fun getLocalLicensedData(): String?
}
