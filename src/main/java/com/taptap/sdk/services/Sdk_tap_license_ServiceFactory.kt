/*
 * Builds an ordered map from the LicenseService interface class to the set of its implementation
 * classes, which here holds only LicenseServiceImpl.
 */
package com.taptap.sdk.services

import com.taptap.sdk.license.api.LicenseService
import com.taptap.sdk.license.internal.LicenseServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_license_ServiceFactory {
  fun provide(): Map<
      Class<out ServiceManager.Service>,
      Set<Class<out ServiceManager.Service>>
      > {
    val map = linkedMapOf<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()
    // getOrPut adds to any set already stored under this key instead of replacing it; on this new
    // map it starts from an empty set.
    map += LicenseService::class.java to
        (map.getOrPut(LicenseService::class.java) { setOf() } + LicenseServiceImpl::class.java)
    return map
  }
}
