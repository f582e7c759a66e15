/*
 * Holds the purchases-updated action name and helpers that run suspend blocks in licenseScope on
 * the IO or Main dispatcher.
 */
package com.taptap.sdk.license.extensions

import com.taptap.sdk.license.internal.licenseScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val ACTION_PAY_CHANGED = "com.taptap.vending.billing.PURCHASES_UPDATED"

internal fun runAsync(block: suspend () -> Unit): Job = licenseScope.launch(Dispatchers.IO) {
    block.invoke()
}

internal fun runOnMain(block: suspend () -> Unit): Job = licenseScope.launch(Dispatchers.Main) {
    block.invoke()
}

/**
 * Unlike runOnMain, this suspends the caller until the block finishes on Main and returns no Job.
 */
internal suspend fun dispatchMain(block: suspend () -> Unit) {
    withContext(Dispatchers.Main) {
        block.invoke()
    }
}
