/*
 * Called on AuthTask's timer thread; posting the status as message.what to userAuth.handler moves
 * the handling onto that handler's thread.
 */
package org.calnotor.seekdroid;

/**
 * Hands the server's status to UserAuth's handler.
 */
@SuppressWarnings("PMD.CommentRequired")
final class UserAuthCallback implements AuthCallback {

    final UserAuth userAuth;

    UserAuthCallback(final UserAuth userAuth) {
        this.userAuth = userAuth;
    }

    @Override
    public final void onAuthResult(final int status) {
        userAuth.handler.sendEmptyMessage(status);
    }
}
