package com.taptap.sdk.license.widget

import android.graphics.drawable.Drawable

/**
 * A store app's icon and label, as the chooser dialog shows them.
 */
class TapIconTitle(val drawable: Drawable?, val label: String?)
