/*
 * Listener that TapTapLicense calls once a license check has passed.
 */
package com.taptap.sdk.license

interface TapTapLicenseCallback {
    fun onLicenseSuccess()
}
