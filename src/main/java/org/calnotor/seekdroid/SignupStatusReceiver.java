/*
 * Bridges a status broadcast to Signup: onReceive posts the status as the what of an empty message
 * to signup.signupHandler, so the status is handled on that handler's thread rather than in the
 * receiver.
 */
package org.calnotor.seekdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status broadcasts and forwards them to the signup handler.
 */
@SuppressWarnings("PMD.CommentRequired")
final class SignupStatusReceiver extends BroadcastReceiver {

    final Signup signup;

    SignupStatusReceiver(final Signup signup) {
        this.signup = signup;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // A missing status extra defaults to 1, which SignupHandler treats as an account in use.
        signup.signupHandler.sendEmptyMessage(intent.getIntExtra("status", 1));
    }
}
