package com.taptap.sdk.license.internal

import kotlinx.serialization.Serializable

/**
 * One DLC item of INAPP_PURCHASE_DATA's "list".
 */
@Serializable
internal data class PurchaseInfo(
    val id: Long,
    val isBought: Boolean = false,
    val price: String? = null,
    val title: String? = null,
    val description: String? = null,
)
