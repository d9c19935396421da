/*
 * Shows a dialog with the agreement text from resources that the back key cannot cancel, so the
 * user can close it only through its single positive button, which runs the caller's listener.
 */
package com.calrevo.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calrevo.android.R;

public class AgreementDialog {
    public static void show(final Activity callingActivity, DialogInterface.OnClickListener onClick) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);
            builder.setTitle(callingActivity.getString(R.string.app_name) + "用户使用协议");
            builder.setCancelable(false);
            builder.setMessage(callingActivity.getString(R.string.agreement));
            builder.setPositiveButton("我接受", onClick);
            builder.show();
        } catch (Exception ignored) {
        }
    }
}
