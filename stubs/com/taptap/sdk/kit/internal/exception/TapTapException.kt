// Stand-in for the vendor SDK's kit module (its maker's code, not fetched): its two exceptions.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String?) : Exception(message)

class TapSdkException(message: String?) : RuntimeException(message)
