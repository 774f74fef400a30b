/*
 * Click listener that opens the Signup screen from MainActivity, building the intent with the
 * activity's appContext field.
 */
package org.calnotor.seekdroid;

import android.content.Intent;
import android.view.View;

@SuppressWarnings("PMD.CommentRequired")
final class SignupClickListener implements View.OnClickListener {

    final MainActivity activity;

    SignupClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        Intent intent = new Intent(activity.appContext, Signup.class);
        activity.startActivity(intent);
    }
}
