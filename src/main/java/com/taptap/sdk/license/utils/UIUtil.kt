/*
 * Shows the license dialogs for a given Activity and finds the current foreground Activity by
 * reflection. Each show method does nothing when the Activity is null, and every dialog it builds
 * ignores back presses and outside touches, so the user leaves it only through a button that
 * reaches the listener. Only the checking dialog is returned, which lets the caller dismiss it
 * once the check ends.
 */
package com.taptap.sdk.license.utils

import android.app.Activity
import com.taptap.sdk.license.widget.OnDialogClickListener
import com.taptap.sdk.license.widget.TapIconTitle
import com.taptap.sdk.license.widget.TapLicenseAlertDialog

internal object UIUtil {

    /**
     * 未安装TapTap弹窗
     */
    fun showNotInstalledDialog(activity: Activity?, listener: OnDialogClickListener) {
        if (activity == null) {
            return
        }
        TapLicenseAlertDialog.Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_DOWNLOAD_TAPTAP).build().show()
    }

    /**
     * 授权校验弹窗
     */
    fun showLicenseCheckingDialog(
        activity: Activity?,
        listener: OnDialogClickListener? = null
    ): TapLicenseAlertDialog? {
        if (activity == null) {
            return null
        }
        val dialog = TapLicenseAlertDialog.Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_LOADING)
            .build()
        // The dialog is shown here and also returned so the caller can dismiss it later; a null
        // result means no Activity was given and nothing was shown.
        dialog.show()
        return dialog
    }

    /**
     * 更换打开TapTap版本弹窗
     */
    fun showLicenseChooserDialog(
        activity: Activity?,
        listener: OnDialogClickListener,
        cnRes: TapIconTitle,
        globalRes: TapIconTitle
    ) {
        if (activity == null) {
            return
        }

        // Only the chooser takes the two icon and title sets, one for each open option.
        TapLicenseAlertDialog.Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_OPEN_TAPTAP)
            .setTapCNRes(cnRes)
            .setTapGlobalRes(globalRes)
            .build().show()
    }

    /**
     * 未授权弹窗
     */
    fun showNotLicensedDialog(activity: Activity?, listener: OnDialogClickListener) {
        if (activity == null) {
            return
        }
        TapLicenseAlertDialog.Builder(activity)
            .setOnAlertClickListener(listener)
            .setCanceledBackPress(false)
            .setCanceledOnTouchOutside(false)
            .setType(TapLicenseAlertDialog.TYPE_DIALOG_NOT_LICENSED).build().show()
    }

    /**
     * 通过反射获取当前未暂停的 Activity
     */
    fun getTopActivity(): Activity? {
        return try {
            // Reads the framework's ActivityThread internals; a missing class, method or field, or
            // a failed cast, lands in the catch and yields null.
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass
                .getMethod("currentActivityThread").invoke(null)
            val activitiesField = activityThreadClass.getDeclaredField("mActivities")
            activitiesField.isAccessible = true
            // Values are per-Activity records, and null values are skipped below.
            val activities = activitiesField[activityThread] as Map<*, *>

            // Returns the first record, in the map's iteration order, whose paused flag is false;
            // if every record is paused, the result is null.
            for (activityRecord in activities.values.filterNotNull()) {
                val activityRecordClass = activityRecord::class.java
                val pausedField = activityRecordClass.getDeclaredField("paused")
                pausedField.isAccessible = true
                if (!pausedField.getBoolean(activityRecord)) {
                    val activityField = activityRecordClass
                        .getDeclaredField("activity")
                    activityField.isAccessible = true
                    return activityField[activityRecord] as Activity
                }
            }
            null
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }


}
