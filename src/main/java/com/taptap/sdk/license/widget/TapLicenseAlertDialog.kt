/*
 * Wraps an Android Dialog that hosts a TapLicenseAlertView and is configured through the nested
 * Builder. show checks the context and type, applies the cancel settings, then installs the view.
 * The view reports button taps back to this object, which forwards them to the optional
 * OnDialogClickListener. Only cancel dismisses the dialog here; the other callbacks hand the
 * dialog to the listener to close.
 */
package com.taptap.sdk.license.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.view.KeyEvent
import android.view.Window
import com.taptap.sdk.license.internal.licenseScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TapLicenseAlertDialog(private val builder: Builder) : OnAlertViewClickListener {
    class Builder(val context: Context) {
        /**
         * Stays -1 unless setType is called, and show ignores any value outside the four TYPE
         * constants.
         */
        var mType: Int = -1
        var mTapCNRes: TapIconTitle? = null
        var mTapGlobalRes: TapIconTitle? = null
        var mCanceledOnTouchOutside: Boolean = false
        var mCanceledBackPress: Boolean = false
        var mOnDialogClickListener: OnDialogClickListener? = null

        fun setType(type: Int): Builder {
            mType = type
            return this
        }

        fun setTapCNRes(cn: TapIconTitle?): Builder {
            mTapCNRes = cn
            return this
        }

        fun setTapGlobalRes(global: TapIconTitle?): Builder {
            mTapGlobalRes = global
            return this
        }

        fun setCanceledOnTouchOutside(cancel: Boolean): Builder {
            mCanceledOnTouchOutside = cancel
            return this
        }

        fun setCanceledBackPress(cancel: Boolean): Builder {
            mCanceledBackPress = cancel
            return this
        }

        fun setOnAlertClickListener(l: OnDialogClickListener?): Builder {
            this.mOnDialogClickListener = l
            return this
        }

        fun build(): TapLicenseAlertDialog {
            return TapLicenseAlertDialog(this)
        }
    }

    private var mType: Int = builder.mType
    private var mContext: Context? = builder.context
    private var mTapCNRes: TapIconTitle? = builder.mTapCNRes
    private var mTapGlobalRes: TapIconTitle? = builder.mTapGlobalRes
    private var mCanceledOnTouchOutside: Boolean = builder.mCanceledOnTouchOutside
    private var mCanceledBackPress: Boolean = builder.mCanceledBackPress
    private var mOnDialogClickListener: OnDialogClickListener? = builder.mOnDialogClickListener

    private val mAlertView: TapLicenseAlertView by lazy {
        TapLicenseAlertView(builder.context)
    }

    /**
     * Created on first use, so calling dismiss or isShowing before show still builds the Dialog.
     * The title feature is requested at creation, before any content is set.
     */
    private val mDialog: Dialog by lazy {
        Dialog(builder.context, 0).apply {
            this.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    /**
     * Show alert dialog
     */
    fun show() {
        if (mContext == null) return
        // Nothing is shown, and no listener is attached, for a finishing Activity or for an
        // unknown type such as the default -1.
        if (mContext is Activity && (mContext as Activity).isFinishing) return
        if (!(mType == TYPE_DIALOG_OPEN_TAPTAP || mType == TYPE_DIALOG_DOWNLOAD_TAPTAP
                    || mType == TYPE_DIALOG_NOT_LICENSED || mType == TYPE_DIALOG_LOADING)
        ) return
        mDialog.setCanceledOnTouchOutside(this.mCanceledOnTouchOutside)
        //处理按返回键，手势滑动返回时，dialog不消失
        if (!mCanceledBackPress) {
            // With back-cancel off, Back and Escape are consumed on key up so the dialog is not
            // cancelled, and the press goes to the host Activity's onBackPressed on the main
            // thread instead; key down returns false.
            mDialog.setOnKeyListener { _, keyCode, event ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_ESCAPE -> {
                        if (event.action == KeyEvent.ACTION_UP) {
                            licenseScope.launch(Dispatchers.Main) {
                                val activity =
                                    scanActivity(mDialog.getContext())
                                activity?.onBackPressed()
                            }
                            true
                        } else {
                            false
                        }
                    }
                    else -> {
                        false
                    }
                }
            }
        }
        mDialog.show()
        // Registering this object as the view's listener routes its button taps through the
        // overrides below.
        mAlertView.setOnAlertClickListener(this)
        mAlertView.setType(mType)
        mAlertView.setChooseRes(mTapCNRes, mTapGlobalRes)
        mDialog.setContentView(mAlertView)
        mDialog.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Follows the ContextWrapper chain through baseContext until an Activity turns up; a plain
     * Context or null at any step gives null.
     */
    fun scanActivity(c: Context?): Activity? {
        if (c == null) return null
        if (c is Activity) return c
        if (c is ContextWrapper) return scanActivity(c.baseContext)
        return null
    }

    /**
     * dismiss alert dialog
     */
    fun dismiss() {
        mDialog.dismiss()
    }

    fun isShowing(): Boolean {
        return mDialog.isShowing
    }

    /**
     * Notifies the listener first and then dismisses, so the handler runs while the dialog is
     * still showing.
     */
    override fun onCancel() {
        mOnDialogClickListener?.onCancel()
        dismiss()
    }

    /**
     * Leaves the dialog open; the listener gets this instance and decides whether to dismiss it.
     */
    override fun onOpenTapTapCN() {
        mOnDialogClickListener?.onOpenTapTapCN(this)
    }

    override fun onOpenTapTapGlobal() {
        mOnDialogClickListener?.onOpenTapTapGlobal(this)
    }

    override fun onDownloadTapTap() {
        mOnDialogClickListener?.onDownloadTapTap(this)
    }

    override fun onNoLicense() {
        mOnDialogClickListener?.onNoLicense(this)
    }

    companion object {
        // type 类型：打开TapTap
        const val TYPE_DIALOG_OPEN_TAPTAP = 0

        // type 类型：下载TapTap
        const val TYPE_DIALOG_DOWNLOAD_TAPTAP = 1

        // type 类型：未购买
        const val TYPE_DIALOG_NOT_LICENSED = 2

        // type 类型：加载中
        const val TYPE_DIALOG_LOADING = 3
    }
}
