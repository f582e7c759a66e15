package com.taptap.sdk.license.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The module's coroutines; a failed job does not cancel the others.
 */
internal val licenseScope = CoroutineScope(SupervisorJob())
