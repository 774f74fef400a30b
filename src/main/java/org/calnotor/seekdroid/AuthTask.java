/*
 * A TimerTask that, when its Timer fires, blocks on one server request with the given action and
 * fields. It passes the resulting status, -1 when no answer came, to the callback on the timer's
 * thread.
 */
package org.calnotor.seekdroid;

import android.content.Context;

import java.util.List;
import java.util.TimerTask;

import org.apache.http.NameValuePair;

/**
 * Posts an account request to the server and hands its status to the callback.
 */
@SuppressWarnings("PMD.CommentRequired")
final class AuthTask extends TimerTask {

    private final Context context;

    private final List<NameValuePair> pairs;

    private final String action;

    private final AuthCallback callback;

    AuthTask(final Context context, final List<NameValuePair> pairs, final String action,
            final AuthCallback callback) {
        this.context = context;
        this.pairs = pairs;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onAuthResult(ServerRequests.requestStatus(context, action, pairs));
    }
}
