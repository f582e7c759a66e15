/*
 * Dialog-level button callbacks; except onCancel, each receives the dialog so the handler can
 * dismiss it, and every method defaults to a no-op.
 */
package com.taptap.sdk.license.widget

interface OnDialogClickListener {
    fun onCancel() = Unit

    /**
     * 正式服
     */
    fun onOpenTapTapCN(dialog: TapLicenseAlertDialog) = Unit

    /**
     * 国际服
     */
    fun onOpenTapTapGlobal(dialog: TapLicenseAlertDialog) = Unit

    /**
     * 未安装，打开下载界面
     */
    fun onDownloadTapTap(dialog: TapLicenseAlertDialog) = Unit

    /**
     * 未购买
     */
    fun onNoLicense(dialog: TapLicenseAlertDialog) = Unit
}
