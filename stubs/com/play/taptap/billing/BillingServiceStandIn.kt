// Stand-in for the store app's billing service (a store and licence host, not rebuilt): a
// Messenger that answers a license check (what = 1, "packageName") with RESPONSE_CODE, 1
// (unpaid) unless a test set responseCode. Tests bind it through Robolectric.
package com.play.taptap.billing

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger

class BillingServiceStandIn {
    var responseCode = 1
    val messenger = Messenger(Handler(Looper.getMainLooper()) { request ->
        val reply = Message.obtain(null, request.what)
        reply.data = Bundle().apply { putInt("RESPONSE_CODE", responseCode) }
        request.replyTo.send(reply)
        true
    })
}
