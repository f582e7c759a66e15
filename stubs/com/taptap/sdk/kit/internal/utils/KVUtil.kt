// Stand-in for the vendor SDK's kit module (its maker's code, not fetched): values kept on the
// device, in the app's SharedPreferences.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private val preferences
        get() = TapTapKit.context.getSharedPreferences("tap_kv", Context.MODE_PRIVATE)

    fun getLong(key: String, default: Long = 0L): Long = preferences.getLong(key, default)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getString(key: String, default: String?): String? = preferences.getString(key, default)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
}
