/*
 * Dialog button listener that throws away an edit of the SMS code: it cancels the dialog, shows a
 * short "nothing changed" notice and puts the saved code back into the preference field.
 */
package org.calnotor.seekdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

@SuppressWarnings("PMD.CommentRequired")
final class CancelChangeListener implements DialogInterface.OnClickListener {
    final PrefsActivity activity;

    private final Context context;

    CancelChangeListener(final PrefsActivity activity, Context appContext) {
        this.activity = activity;
        context = appContext;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // cancel() rather than dismiss(), so any cancel listener set on the dialog also runs.
        dialog.cancel();
        Toast.makeText(context, context
                .getString(R.string.prefs_nothing_changed),
                Toast.LENGTH_SHORT).show();

        // Reset the text box
        activity.smsCodePref.setText(activity.settings.getSmsCode());
    }
}
