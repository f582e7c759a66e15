/*
 * Keeps license and purchase timestamps in KVUtil as epoch milliseconds and derives license and
 * trial state from them, reading zero as never saved.
 */
package com.taptap.sdk.license.utils

import com.taptap.sdk.kit.internal.utils.KVUtil

/**
 * 记录TapTap授权状态的存储空间。
 */
internal object LicenseSettings {
    val licensedDate: Long
        get() = KVUtil.getLong("last_licensed_date")

    fun saveLicensedDate() {
        KVUtil.putLong("last_licensed_date", System.currentTimeMillis())
    }

    val licenseAfterFiveDays: Long
        get() = KVUtil.getLong("last_licensed_date_five_days")

    fun saveLicenseAfterFiveDays() {
        KVUtil.putLong("last_licensed_date_five_days", System.currentTimeMillis())
    }

    fun getLicensed(): Boolean {
        val date = licensedDate
        val offMillis = System.currentTimeMillis() - date
        // Licensed while under 5 days (432,000,000 ms) have passed since the saved date, or at any
        // age once the five-day flag is nonzero.
        return if (date == 0L) {
            false
        } else offMillis < 1000 * 60 * 60 * 24 * 5 || licenseAfterFiveDays != 0L
    }

    val purchasedDate: Long
        get() = KVUtil.getLong("last_purchased_date")

    fun savePurchasedDate() {
        KVUtil.putLong("last_purchased_date", System.currentTimeMillis())
    }

    /**
     * 获取商品详情
     * 体验期 5 天
     */
    fun getPurchaseData(): String? {
        val date = purchasedDate
        // Goods come back only for a positive date at most 5 days old, so exactly 432,000,000 ms
        // elapsed still counts.
        return if (date <= 0) null else if (System.currentTimeMillis() - date <= 1000 * 60 * 60 * 24 * 5) {
            KVUtil.getString("goods", "")
        } else null
    }

    /**
     * 购买成功
     * 保存商品详情
     * 记录开始体验试用日期
     */
    fun savePurchaseData(data: String) {
        KVUtil.putString("goods", data)
        savePurchasedDate()
    }
}
