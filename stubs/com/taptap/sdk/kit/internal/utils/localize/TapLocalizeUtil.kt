// Stand-in for the vendor SDK's kit module (its maker's code, not fetched): strings from the
// app's resources.
package com.taptap.sdk.kit.internal.utils.localize

import com.taptap.sdk.kit.internal.TapTapKit

object TapLocalizeUtil {
    fun getLocalizedString(resId: Int): String = TapTapKit.context.getString(resId)
}
