/*
 * Builds the license alert's content view from a single layout that holds three panels: region
 * choice, an install/open prompt, and loading. setType shows one panel, hides the other two and
 * attaches click handling to that panel's buttons. onClick passes taps to an
 * OnAlertViewClickListener, which is set through setOnAlertClickListener. setChooseRes can replace
 * the region icons and labels at any time after construction. The current type is kept in mType,
 * and onClick reads it to tell what the shared install button means.
 */
package com.taptap.sdk.license.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.license.R

internal class TapLicenseAlertView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), View.OnClickListener {

    private var mAlertClickListener: OnAlertViewClickListener? = null
    /**
     * Each lookup runs on first access and is then cached. init inflates the layout before it
     * reads any of these fields, so the searches run against the inflated children.
     */
    private val mDialogRoot by lazy { findViewById<FrameLayout>(R.id.dialog_root) }
    private val mCloseButton by lazy { findViewById<ImageView>(R.id.dialog_close_button) }
    private val mChooseContainer by lazy { findViewById<LinearLayout>(R.id.dialog_choose_container) }
    private val mOpenTapCNButton by lazy { findViewById<LinearLayout>(R.id.dialog_open_cn_button) }
    private val mOpenTapGlobalButton by lazy { findViewById<LinearLayout>(R.id.dialog_open_global_button) }
    private val mChooseCnIcon by lazy { findViewById<ImageView>(R.id.dialog_choose_cn_iv) }
    private val mChooseCnTitle by lazy { findViewById<TextView>(R.id.dialog_choose_cn_tv) }
    private val mChooseGlobalIcon by lazy { findViewById<ImageView>(R.id.dialog_choose_global_iv) }
    private val mChooseGlobalTitle by lazy { findViewById<TextView>(R.id.dialog_choose_global_tv) }
    private val mInstallContainer by lazy { findViewById<LinearLayout>(R.id.dialog_install_container) }
    private val mInstallMessage by lazy { findViewById<TextView>(R.id.dialog_install_message) }
    private val mInstallButton by lazy { findViewById<TextView>(R.id.dialog_install_button) }
    private val mChooseDialogTitle by lazy { findViewById<TextView>(R.id.license_dialog_choose_title_tv) }
    private val mCheckLicenseTitle by lazy { findViewById<TextView>(R.id.dialog_check_license_tv) }
    private val mLoadingContainer by lazy { findViewById<LinearLayout>(R.id.dialog_loading_container) }

    // -1: none, 0: choose region, 1: download TapTap, 2: no license, 3: loading
    private var mType = -1

    /**
     * Inflation must come first because the lazy view fields below resolve against its children.
     * The localized titles set here are defaults that setChooseRes may later overwrite.
     */
    init {
        inflate(context, R.layout.layout_dialog, this)
        mChooseDialogTitle.text =
            TapLocalizeUtil.getLocalizedString(R.string.license_dialog_choose_title)
        mChooseCnTitle.text = TapLocalizeUtil.getLocalizedString(R.string.license_dialog_choose_tap_cn)
        mChooseGlobalTitle.text =
            TapLocalizeUtil.getLocalizedString(R.string.license_dialog_choose_tap_global)
        mCheckLicenseTitle.text =
            TapLocalizeUtil.getLocalizedString(R.string.license_checking_license)
    }

    /**
     * Each branch compares against a dialog constant. A value that matches none leaves the panels
     * as they were but still hides the close button. Button listeners are attached only here, so a
     * panel's buttons do nothing until setType has selected that panel.
     */
    fun setType(type: Int) {
        mType = type
        if (mType == TapLicenseAlertDialog.TYPE_DIALOG_OPEN_TAPTAP) {
            // Only the region-choice type changes the root background, so later calls with other
            // types keep whatever background was last set.
            mDialogRoot.setBackgroundResource(R.drawable.bg_dialog_open)
            mChooseContainer.visibility = VISIBLE
            mInstallContainer.visibility = GONE
            mLoadingContainer.visibility = GONE
            mOpenTapCNButton.setOnClickListener(this)
            mOpenTapGlobalButton.setOnClickListener(this)
        }
        // The download and not-licensed types share the install panel and the same button. They
        // differ only in message and button text, so onClick needs mType to tell them apart.
        if (mType == TapLicenseAlertDialog.TYPE_DIALOG_DOWNLOAD_TAPTAP) {
            mChooseContainer.visibility = GONE
            mInstallContainer.visibility = VISIBLE
            mLoadingContainer.visibility = GONE
            mInstallMessage.text =
                TapLocalizeUtil.getLocalizedString(R.string.license_alert_download_taptap)
            mInstallButton.text =
                TapLocalizeUtil.getLocalizedString(R.string.license_download_taptap)
            mInstallButton.setOnClickListener(this)
        }
        if (mType == TapLicenseAlertDialog.TYPE_DIALOG_NOT_LICENSED) {
            mChooseContainer.visibility = GONE
            mInstallContainer.visibility = VISIBLE
            mLoadingContainer.visibility = GONE
            mInstallMessage.text =
                TapLocalizeUtil.getLocalizedString(R.string.license_alert_license_no)
            mInstallButton.text =
                TapLocalizeUtil.getLocalizedString(R.string.license_open_taptap)
            mInstallButton.setOnClickListener(this)
        }
        if (mType == TapLicenseAlertDialog.TYPE_DIALOG_LOADING) {
            mChooseContainer.visibility = GONE
            mInstallContainer.visibility = GONE
            mLoadingContainer.visibility = VISIBLE
        }
        // Runs after every branch, so the close button is hidden for any type, including unmatched
        // values.
        mCloseButton.visibility = GONE
    }

    /**
     * A null argument leaves that side untouched. With a non-null item the icon is always
     * replaced, but a null or empty label keeps the current title, so a label of "" leaves the
     * localized default in place.
     */
    fun setChooseRes(cn: TapIconTitle?, global: TapIconTitle?) {
        if (cn != null) {
            mChooseCnIcon.setImageDrawable(cn.drawable)
            val label = cn.label
            if (!label.isNullOrEmpty()) {
                mChooseCnTitle.text = label
            }
        }
        if (global != null) {
            mChooseGlobalIcon.setImageDrawable(global.drawable)
            val label = global.label
            if (!label.isNullOrEmpty()) {
                mChooseGlobalTitle.text = label
            }
        }
    }

    fun setOnAlertClickListener(listener: OnAlertViewClickListener) {
        mAlertClickListener = listener
    }

    /**
     * Views are matched by reference against the cached fields. When no listener has been set, the
     * safe calls drop the tap silently.
     */
    override fun onClick(v: View) {
        if (v === mCloseButton) {
            mAlertClickListener?.onCancel()
        } else if (v === mOpenTapCNButton) {
            mAlertClickListener?.onOpenTapTapCN()
        } else if (v === mOpenTapGlobalButton) {
            mAlertClickListener?.onOpenTapTapGlobal()
        } else if (v === mInstallButton) {
            // A tap on the install button while mType is the open or loading type matches neither
            // case and does nothing.
            when (mType) {
                TapLicenseAlertDialog.TYPE_DIALOG_DOWNLOAD_TAPTAP -> mAlertClickListener?.onDownloadTapTap()
                TapLicenseAlertDialog.TYPE_DIALOG_NOT_LICENSED -> mAlertClickListener?.onNoLicense()
            }
        }
    }
}
