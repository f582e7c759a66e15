package com.taptap.sdk.license

import android.app.Activity
import com.taptap.sdk.license.api.LicenseService
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * The license and DLC module's public entry. Each call goes to the LicenseService that the SDK's
 * service manager holds; the module is ready once the SDK has been initialised.
 */
object TapTapLicense {
    private val service: LicenseService
        get() = ServiceManager.getService(LicenseService::class.java)!!

    @JvmStatic
    @JvmOverloads
    fun checkLicense(activity: Activity, forceCheck: Boolean = false) = service.checkLicense(activity, forceCheck)

    @JvmStatic
    fun queryDLC(activity: Activity, skuList: List<String>) = service.queryDLC(activity, skuList)

    @JvmStatic
    fun purchaseDLC(activity: Activity, skuId: String) = service.purchaseDLC(activity, skuId)

    @JvmStatic
    fun registerLicenseCallback(callback: TapTapLicenseCallback) = service.registerLicenseCallback(callback)

    @JvmStatic
    fun unregisterLicenseCallback(callback: TapTapLicenseCallback) = service.unregisterLicenseCallback(callback)

    @JvmStatic
    fun registerDLCCallback(callback: TapTapDLCCallback) = service.registerDLCCallback(callback)

    @JvmStatic
    fun unregisterDLCCallback(callback: TapTapDLCCallback) = service.unregisterDLCCallback(callback)

    @JvmStatic
    fun setTestEnvironment(activity: Activity, isTest: Boolean) = service.setTestEnvironment(activity, isTest)

    @JvmStatic
    fun getLocalLicensedData(): String? = service.getLocalLicensedData()
}
