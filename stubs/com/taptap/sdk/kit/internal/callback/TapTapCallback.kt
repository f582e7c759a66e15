// Stand-in for the vendor SDK's kit module (its maker's code, not fetched): the result callback.
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onCancel() = Unit

    fun onFail(exception: TapTapException)
}
