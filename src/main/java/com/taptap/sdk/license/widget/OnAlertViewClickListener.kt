/*
 * Alert view button callbacks; each defaults to a no-op, so implementers override only the ones
 * they need.
 */
package com.taptap.sdk.license.widget

interface OnAlertViewClickListener {
    fun onCancel() = Unit

    /**
     * 正式服
     */
    fun onOpenTapTapCN() = Unit

    /**
     * 国际服
     */
    fun onOpenTapTapGlobal() = Unit

    /**
     * 未安装，打开下载界面
     */
    fun onDownloadTapTap() = Unit

    /**
     * 未购买
     */
    fun onNoLicense() = Unit
}
