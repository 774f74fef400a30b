/*
 * Broadcast receiver that hands the intent's "status" extra to the Login handler as the message
 * code.
 */
package org.calnotor.seekdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status broadcasts and forwards them to the login handler.
 */
@SuppressWarnings("PMD.CommentRequired")
final class LoginStatusReceiver extends BroadcastReceiver {

    Context context;

    final Login login;

    LoginStatusReceiver(final Login login) {
        this.login = login;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        this.context = context;

        // A missing extra defaults to 1, which LoginHandler treats as failed authentication.
        login.handler.sendEmptyMessage(intent.getIntExtra("status", 1));
    }
}
