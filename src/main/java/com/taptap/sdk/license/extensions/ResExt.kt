/*
 * Formats a byte array as uppercase two-digit hex pairs separated by colons.
 */
package com.taptap.sdk.license.extensions

import java.util.Locale

internal fun ByteArray.byte2HexFormatted(): String {
    val str = StringBuilder(size * 2)
    for (i in indices) {
        var h = Integer.toHexString(this[i].toInt())
        val l = h.length
        if (l == 1) h = "0$h"
        // Negative bytes sign-extend, so -1 gives ffffffff, which is trimmed to ff.
        if (l > 2) h = h.substring(l - 2, l)
        str.append(h.uppercase(Locale.getDefault()))
        if (i < size - 1) str.append(':')
    }
    return str.toString()
}
