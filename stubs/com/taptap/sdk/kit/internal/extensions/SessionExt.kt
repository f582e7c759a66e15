// Stand-in for the vendor SDK's kit module (its maker's code, not fetched): a new unique id a call.
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

fun generateSessionId(): String = UUID.randomUUID().toString()
