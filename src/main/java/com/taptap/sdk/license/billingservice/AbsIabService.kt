/*
 * Wraps one store-app package for the license flow. A subclass names the package and says how to
 * open it. Install state, icon and label then come from PackageManager, and the license check
 * talks to the app's billing service over a Messenger. connect must succeed before checkLicense,
 * which fails at once while no messenger is held. destroy unbinds the connection and clears both
 * fields, so a later connect binds afresh. The license reply is handled on the main looper.
 */
package com.taptap.sdk.license.billingservice

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

/**
 * One store app: whether it is installed, its icon and label, and its billing service, which
 * answers a license check with RESPONSE_CODE (0 is licensed), as CheckLicenseAct does.
 */
abstract class AbsIabService(private val activity: Activity?) {
    /**
     * Set only when bindService returned true, so destroy unbinds only a binding that was actually
     * made.
     */
    private var connection: ServiceConnection? = null
    /**
     * Non-null after a connection that delivered a binder, and cleared on disconnect or destroy;
     * while it is set, connect answers at once.
     */
    private var messenger: Messenger? = null

    abstract fun getPackageName(): String

    abstract fun openTapTap()

    val hasInstalled: Boolean
        get() = applicationInfo() != null

    val drawable: Drawable?
        get() = applicationInfo()?.loadIcon(activity?.packageManager)

    val label: String?
        get() = applicationInfo()?.loadLabel(activity!!.packageManager)?.toString()

    /**
     * getApplicationInfo throws for a package that is not installed; runCatching turns that into
     * null, as does a null activity, and hasInstalled reads null as not installed.
     */
    private fun applicationInfo(): ApplicationInfo? = runCatching {
        activity?.packageManager?.getApplicationInfo(getPackageName(), 0)
    }.getOrNull()

    /**
     * Binds the app's billing service; onSuccess once connected, onFail when it can't be bound.
     */
    fun connect(callback: TapTapCallback<Boolean>) {
        // Already connected: report success without binding a second time.
        if (messenger != null) return callback.onSuccess(true)
        val service = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder == null) return callback.onFail(TapTapException("no billing service in ${getPackageName()}"))
                messenger = Messenger(binder)
                callback.onSuccess(true)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                messenger = null
            }
        }
        val intent = Intent(BILLING_SERVICE_ACTION).setPackage(getPackageName())
        // A false result, or a null activity, means no connection callback will ever come, so the
        // failure is reported here.
        if (activity?.bindService(intent, service, Context.BIND_AUTO_CREATE) == true) {
            connection = service
        } else {
            callback.onFail(TapTapException("cannot bind the billing service of ${getPackageName()}"))
        }
    }

    /**
     * Asks the connected billing service whether this app is licensed.
     */
    fun checkLicense(callback: TapTapCallback<Boolean>) {
        val service = messenger ?: return callback.onFail(TapTapException("billing service not connected"))
        val request = Message.obtain(null, MSG_CHECK_LICENSE)
        request.data = Bundle().apply { putString("packageName", activity?.packageName) }
        // The reply is handled on the main looper; a reply that lacks RESPONSE_CODE reads as 6,
        // which is not 0, so it counts as not licensed.
        request.replyTo = Messenger(Handler(Looper.getMainLooper()) { reply ->
            callback.onSuccess(reply.data.getInt("RESPONSE_CODE", 6) == 0)
            true
        })
        // A send that throws, for example because the remote process is gone, turns into onFail,
        // since no reply will arrive.
        runCatching { service.send(request) }.onFailure { callback.onFail(TapTapException(it.message)) }
    }

    fun destroy() {
        // Unbinding can throw, for example when the service is already unbound; runCatching keeps
        // destroy from failing, and both fields are cleared regardless.
        connection?.let { runCatching { activity?.unbindService(it) } }
        connection = null
        messenger = null
    }

    companion object {
        const val BILLING_SERVICE_ACTION = "com.play.taptap.billing.InAppBillingService.BIND"
        const val MSG_CHECK_LICENSE = 1
    }
}
