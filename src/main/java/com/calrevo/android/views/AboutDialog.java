/*
 * Builds and shows an about dialog whose body holds the about text, the app's version name and a
 * contact email, with links made clickable in the about and email text. The about text comes from
 * the static customAboutText when it is non-null and non-empty, otherwise from a string resource.
 * The neutral button opens AgreementDialog and hands it the caller's onAccept listener, so
 * acceptance is handled there and never here.
 */
package com.calrevo.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevo.android.R;

public class AboutDialog {
    /**
     * Static and shared by every caller in the process; setting it before show replaces the
     * resource text, while null or "" keeps the resource text.
     */
    public static String customAboutText = null;

    /**
     * Looks up the running app's own package and returns its versionName, falling back to
     * "Unknown" only when the package manager cannot find that package.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    public static void show(final Activity callingActivity, final DialogInterface.OnClickListener onAccept) {
        try {
            SpannableString aboutText = new SpannableString(customAboutText != null && !"".equals(customAboutText) ? customAboutText : callingActivity.getString(
                    R.string.about));
            SpannableString versionText = new SpannableString(getVersionName(callingActivity));
            SpannableString emailText = new SpannableString(callingActivity.getString(R.string.email));
            View about;
            TextView tvAbout;
            TextView versionTextView;
            TextView emailTextView;

            try {
                LayoutInflater inflater = callingActivity.getLayoutInflater();
                about = inflater.inflate(R.layout.about_dialog,
                        (ViewGroup) callingActivity.findViewById(R.id.aboutView));
                tvAbout = (TextView) about.findViewById(R.id.about_text_view);
                versionTextView = (TextView) about
                        .findViewById(R.id.version_text_view);
                emailTextView = (TextView) about.findViewById(R.id.email_text_view);
            } catch (InflateException e) {
                // When inflation fails, one plain TextView stands in for all three targets, so
                // each later setText overwrites the last and only the email text, set last, is
                // shown.
                versionTextView = new TextView(callingActivity);
                emailTextView = versionTextView;
                tvAbout = versionTextView;
                about = versionTextView;
            }

            tvAbout.setText(aboutText);
            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses
            // found in the text into clickable links.
            Linkify.addLinks(tvAbout, Linkify.ALL);
            versionTextView.setText(versionText);
            emailTextView.setText(emailText);
            Linkify.addLinks(emailTextView, Linkify.ALL);
            // The positive button has a null listener, so pressing it only dismisses the dialog.
            new AlertDialog.Builder(callingActivity)
                    .setTitle("关于" + callingActivity.getString(R.string.app_name))
                    .setCancelable(true)
                    .setNeutralButton("用户协议", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AgreementDialog.show(callingActivity, onAccept);
                        }
                    })
                    .setPositiveButton("确定", null)
                    .setView(about).show();
        } catch (Exception e) {
        }
    }
}
