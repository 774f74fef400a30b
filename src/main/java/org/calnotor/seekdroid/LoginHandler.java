/*
 * Handles status codes posted for a login attempt: 0 means success, 1 a failed authentication,
 * anything else a general failure. On success it saves the typed email, then either adds this
 * device on the server or, when a device id is already stored, opens the preferences screen and
 * closes Login. Paths that reach the end close a showing progress dialog and call onAuthFinished.
 */
package org.calnotor.seekdroid;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

@SuppressWarnings("PMD.CommentRequired")
final class LoginHandler extends Handler {

    final Login login;

    LoginHandler(final Login login) {
        this.login = login;
    }

    /**
     * Handler to process authentication callback messages.
     */
    @Override
    public final void handleMessage(final Message message) {
        Log.d("SeekDroid Login",
                "Received callback! Message = " + message.what);

        if (message.what == 0) {
            login.prefs.setAccountEmail(login.emailField.getText()
                    .toString());

            // An empty stored device id means none has been set yet, so the device is added first,
            // passing the login AUTH_CALLBACK action string along; a blank name field falls back
            // to the phone model.
            if (login.prefs.getDeviceId().equals("")) {
                if (login.deviceNameField.getText().toString().equals("")) {
                    // Use phone model if none set
                    ServerRequests.addDevice(login.appContext, login.emailField.getText()
                            .toString(), Build.MODEL,
                            "org.calnotor.seekdroid.login.AUTH_CALLBACK");
                    // Returns early, so the progress dialog stays up and onAuthFinished is not
                    // called on this path.
                    return;
                } else {
                    // Sanitize the input and send
                    ServerRequests.addDevice(login.appContext, login.emailField.getText()
                            .toString(), InputUtils.sanitize(login.deviceNameField.getText()
                            .toString(), true),
                            "org.calnotor.seekdroid.login.AUTH_CALLBACK");
                    return;
                }
            } else {
                // We have an id, so just show the prefs activity
                ServerRequests.openPrefsActivity(login.appContext, login.passwordField.getText()
                        .toString());
                login.finish();
            }
            
        } else {
            if (message.what == 1) {
                Log.d("SeekDroid Login", "Failed authentication");
                // Each failure raises loginAttempts until it equals 3; the failure after that
                // shows the too-many-attempts message and closes Login. Only code 1 is counted.
                if (login.loginAttempts != 3) {
                    login.loginAttempts = login.loginAttempts + 1;
                    Toast.makeText(login.appContext, login.appContext
                            .getString(R.string.login_incorrect),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            login.appContext,
                            login.appContext
                                    .getString(R.string.login_signup_too_many_attempts),
                            Toast.LENGTH_SHORT).show();
                    login.finish();
                }
                
            } else {
                Log.d("SeekDroid Login", "Failure");
                Toast.makeText(login.appContext,
                        login.appContext
                                .getString(R.string.login_signup_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Cancel the processing dialog
        if (login.progressDialog != null && login.progressDialog.isShowing()) {
            // onAuthFinished runs only when a dialog was actually showing.
            login.progressDialog.dismiss();
            login.onAuthFinished();
        }
    }
}
