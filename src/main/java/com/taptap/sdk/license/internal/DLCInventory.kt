/*
 * Caches purchase info keyed by the string form of its id, and sku id lookups use that string.
 */
package com.taptap.sdk.license.internal

internal class DLCInventory {
    private val purchasedMap = mutableMapOf<String, PurchaseInfo>()

    fun addPurchaseInfo(info: PurchaseInfo?) {
        // A null info is ignored, and a repeated id replaces the old entry.
        info?.let { purchasedMap[it.id.toString()] = it }
    }

    fun getPurchaseInfo(skuId: String): PurchaseInfo? = purchasedMap[skuId]

    fun hasPurchased(skuId: String): Boolean = purchasedMap[skuId]?.isBought ?: false

    fun hasDetails(skuId: String): Boolean = purchasedMap.containsKey(skuId)

    fun clear() {
        purchasedMap.clear()
    }
}
