/*
 * Turns the status that UserAuthCallback posts as message.what into screen changes on UserAuth,
 * whose fields it reads and writes directly. It first closes UserAuth's progress dialog. Then, on
 * success, it saves the typed user name as the account email and opens the settings. On a refusal
 * it counts the attempt and shows a toast, and on any other status it only shows a toast. Being
 * built with the no-argument Handler constructor, it runs on the looper of the thread that created
 * it.
 */
package org.calnotor.seekdroid;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

@SuppressWarnings("PMD.CommentRequired")
final class AuthHandler extends Handler {

    final UserAuth userAuth;

    AuthHandler(final UserAuth userAuth) {
        this.userAuth = userAuth;
    }

    /**
     * Handler to process the server's answer to UserAuth's request.
     */
    @Override
    public final void handleMessage(final Message message) {
        Log.d("SeekDroid UserAuth", "Received callback! Message = " + message.what);

        // Dismissed before branching, so the dialog is gone even when the screen is finished
        // below.
        if (userAuth.progressDialog != null && userAuth.progressDialog.isShowing()) {
            userAuth.progressDialog.dismiss();
        }

        // Status 0 means success and 1 a refusal. Any other value is a generic failure.
        if (message.what == 0) {
            userAuth.userPrefs.setAccountEmail(userAuth.userNameField.getText().toString().trim());
            userAuth.launchPrefsActivity();
        } else if (message.what == 1) {
            // As in LoginHandler, the fourth refusal closes the screen.
            if (userAuth.authAttempts != 3) {
                // An authAttempts of 0, 1 or 2 becomes 1, 2 or 3. The toast then follows the
                // new-user radio: a taken name for sign-up, wrong credentials otherwise.
                userAuth.authAttempts = userAuth.authAttempts + 1;
                Toast.makeText(userAuth.context, userAuth.context.getString(
                        userAuth.newUserRadio.isChecked() ? R.string.auth_username_taken
                                : R.string.auth_incorrect), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(userAuth.context, userAuth.context
                        .getString(R.string.login_signup_too_many_attempts),
                        Toast.LENGTH_SHORT).show();
                userAuth.finish();
            }
        } else {
            // Also reached by -1 when no answer came; authAttempts is not touched, so failures
            // never count toward closing the screen.
            Toast.makeText(userAuth.context, userAuth.context
                    .getString(R.string.login_signup_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
