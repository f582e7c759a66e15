package com.taptap.sdk.license

/**
 * onQueryResult gets 0 with {sku: 1 bought, 0 not} or an error code with null; onPurchaseResult
 * gets 1 bought, 0 not, -1 failed.
 */
interface TapTapDLCCallback {
    fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?)

    fun onPurchaseResult(skuId: String, status: Int)
}
