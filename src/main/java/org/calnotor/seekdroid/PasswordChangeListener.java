/*
 * OK-button listener for the SMS password dialog: it saves the entered text as the new SMS code
 * when it is long enough, otherwise reopens the dialog with an explanation.
 */
package org.calnotor.seekdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

@SuppressWarnings("PMD.CommentRequired")
final class PasswordChangeListener implements DialogInterface.OnClickListener {
    final PrefsActivity activity;

    private final EditText text;

    private final int minLength;

    private final Context context;

    PasswordChangeListener(final PrefsActivity activity, EditText editText,
            int minLength, Context appContext) {
        this.activity = activity;
        text = editText;
        this.minLength = minLength;
        context = appContext;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        String newPassword = text.getText()
                .toString().trim();
        // Length is checked after trimming, so with minLength 4 the input " ab " (length 2) is
        // rejected and the dialog reappears naming the limit.
        if (newPassword.length() < minLength) {
            dialog.cancel();
            activity.showSmsPasswordDialog(
                    context.getString(R.string.prefs_short_password_title),
                    context.getString(R.string.login_signup_short_password)
                            + " " + minLength
                            + context.getString(R.string.login_signup_please_try_again),
                    minLength);
        } else {
            // Save the new password

            activity.settings.setSmsCode(newPassword);
            // Both the stored setting and the on-screen field are updated so they stay in step.
            activity.smsCodePref.setText(newPassword);
        }
    }
}
