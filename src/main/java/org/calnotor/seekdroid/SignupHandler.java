package org.calnotor.seekdroid;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

@SuppressWarnings("PMD.CommentRequired")
final class SignupHandler extends Handler {
    
    final Signup signup;
    
    SignupHandler(final Signup signup) {
        this.signup = signup;
    }
    
    /**
     * Handler to process authentication callback messages.
     * 
     */
    @Override
    public final void handleMessage(final Message message) {
        Log.d("SeekDroid Signup", "Received callback! Message = "
                + message.what);
        
        // Status 0 means success and 1 means the account is already in use. Any other value is a
        // generic failure.
        if (message.what == 0) {
            signup.settings.setAccountEmail(signup.emailField.getText()
                    .toString());
            
            // An empty DeviceID makes addDevice run with the signup callback action. Both returns
            // skip the progress dialog dismissal at the end.
            if (signup.settings.getDeviceId().equals("")) {
                if (signup.deviceNameField.getText().toString().equals("")) {
                    // Use phone model if none set
                    ServerRequests.addDevice(
                            signup.signupContext, signup.emailField.getText().toString(),
                            Build.MODEL,
                            "org.calnotor.seekdroid.signup.AUTH_CALLBACK");
                    return;
                } else {
                    // Sanitize the input and send
                    ServerRequests.addDevice(
                            signup.signupContext, signup.emailField.getText().toString(),
                            InputUtils.sanitize(signup.deviceNameField.getText()
                                    .toString(), true),
                            "org.calnotor.seekdroid.signup.AUTH_CALLBACK");
                    return;
                }
            } else {
                // We have an id, so just show the prefs activity
                ServerRequests.openPrefsActivity(
                        signup.signupContext, signup.passwordField.getText()
                                .toString());
                // Signup closes only on the path where a device id exists. The addDevice paths
                // keep the activity open.
                signup.finish();
            }
        } else if (message.what == 1) {
            // Failure, already exists
            Log.d("SeekDroid Signup", "Failed to create account, already in use");
            // Each "already exists" reply raises signupAttempts until it reaches 3, and the reply
            // after that closes signup. Starting from 0, that is the fourth reply. Other failures
            // are not counted.
            if (signup.signupAttempts != 3) {
                // Still going
                signup.signupAttempts = signup.signupAttempts + 1;
                Toast.makeText(signup.signupContext, signup.signupContext
                        .getString(R.string.signup_already_exists),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Finished with too many attempts
                Toast.makeText(signup.signupContext, signup.signupContext
                        .getString(R.string.login_signup_too_many_attempts),
                        Toast.LENGTH_SHORT).show();
                signup.finish();
            }
            
        } else {
            // Any other failure
            Log.d("SeekDroid Signup", "Failure");
            Toast.makeText(signup.signupContext, signup.signupContext
                    .getString(R.string.login_signup_failed), Toast.LENGTH_SHORT)
                    .show();
        }
        
        // Cancel the processing dialog
        if (signup.progress_dialog != null && signup.progress_dialog.isShowing()) {
            // The dismissal and onAuthFinished run only while the dialog is still showing, so a
            // second callback with no dialog showing does nothing here.
            signup.progress_dialog.dismiss();
            signup.onAuthFinished();
        }
        
    }
}
