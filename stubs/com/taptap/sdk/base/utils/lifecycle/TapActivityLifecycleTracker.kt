// Stand-in for the vendor SDK's base module (its maker's code, not fetched): activity lifecycle
// callbacks, fed by the Application that TapTapSdk.init was given.
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.WeakHashMap

/**
 * Forwards resumed, paused and destroyed activity events from application to registered listeners;
 * registering a listener again drops its old forwarder, and a listener registered while
 * application is null gets no events.
 */
interface TapActivityLifecycleCallbacks {
    fun onActivityResumed(activity: Activity) = Unit

    fun onActivityPaused(activity: Activity) = Unit

    fun onActivityDestroyed(activity: Activity) = Unit
}

object TapActivityLifecycleTracker {
    var application: Application? = null
    private val registered = WeakHashMap<TapActivityLifecycleCallbacks, Application.ActivityLifecycleCallbacks>()

    @Synchronized
    fun registerActivityLifecycleCallbacks(callbacks: TapActivityLifecycleCallbacks) {
        unregisterActivityLifecycleCallbacks(callbacks)
        val forward = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = callbacks.onActivityResumed(activity)
            override fun onActivityPaused(activity: Activity) = callbacks.onActivityPaused(activity)
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = callbacks.onActivityDestroyed(activity)
        }
        registered[callbacks] = forward
        application?.registerActivityLifecycleCallbacks(forward)
    }

    @Synchronized
    fun unregisterActivityLifecycleCallbacks(callbacks: TapActivityLifecycleCallbacks) {
        registered.remove(callbacks)?.let { application?.unregisterActivityLifecycleCallbacks(it) }
    }
}
