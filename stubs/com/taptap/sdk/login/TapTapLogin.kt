// Stand-in for the vendor SDK's sign-in (a sign-in service, not rebuilt): loginWithScopes answers
// after it has returned, with what a test set here (nextCancel, else nextAccount), and fails when
// nothing is set.
package com.taptap.sdk.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

class TapTapAccount(
    val name: String,
    val openId: String,
    val email: String,
    val avatar: String,
    val unionId: String,
)

object TapTapLogin {
    var nextAccount: TapTapAccount? = null
    var nextCancel = false
    private var account: TapTapAccount? = null

    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val cancel = nextCancel
        val answer = nextAccount
        Handler(Looper.getMainLooper()).post {
            when {
                cancel -> callback.onCancel()
                answer != null -> {
                    account = answer
                    callback.onSuccess(answer)
                }
                else -> callback.onFail(TapTapException("sign-in failed"))
            }
        }
    }

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = account

    @JvmStatic
    fun logout() {
        account = null
    }
}
