// Stand-in for the vendor SDK's service manager (its maker's code, not fetched): it reads the
// implementations that the modules' factories provide and hands out one instance a service type;
// init starts each service when the SDK starts.
package com.taptap.sdk.servicemanager

import android.content.Context
import com.taptap.sdk.services.Sdk_tap_license_ServiceFactory
import java.util.concurrent.ConcurrentHashMap

object ServiceManager {
    interface Service {
        fun init(context: Context) = Unit
    }

    private val implementations by lazy { Sdk_tap_license_ServiceFactory().provide() }
    private val instances = ConcurrentHashMap<Class<*>, Service>()

    fun <T : Service> getService(type: Class<T>): T? = type.cast(instances.getOrPut(type) {
        implementations[type]?.firstOrNull()?.getDeclaredConstructor()?.newInstance() ?: return null
    })

    fun init(context: Context) = implementations.keys.forEach { getService(it)?.init(context) }
}
