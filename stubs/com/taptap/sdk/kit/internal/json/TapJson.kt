// Stand-in for the vendor SDK's kit module (its maker's code, not fetched): the shared Json.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json = Json { ignoreUnknownKeys = true }
}
