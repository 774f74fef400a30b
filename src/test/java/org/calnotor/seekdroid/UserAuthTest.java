/*
 * Runs the UserAuth screen against the live StubServer from ServerTestBase. Each test fills the
 * form through submit and waits for the server's answer to show, either as the activity finishing
 * or as a counted attempt with a toast. Server accounts persist within a test while local
 * preferences can be cleared, which lets one test make the server refuse a name that the app has
 * forgotten.
 */
package org.calnotor.seekdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The UserAuth screen against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAuthTest extends ServerTestBase {

    /**
     * Fills the username and both code fields with the same code, so that confirmation always
     * matches, then presses login.
     */
    private static UserAuth submit(UserAuth auth, String username, String code) {
        auth.userNameField.setText(username);
        auth.secretCodeField.setText(code);
        ((EditText) auth.findViewById(R.id.authSecretCodeConfirmET)).setText(code);
        auth.findViewById(R.id.LoginButton).performClick();
        return auth;
    }

    @Test
    public void registrationOpensSettingsAndReturningUserLogsIn() throws Exception {
        UserAuth auth = submit(Robolectric.setupActivity(UserAuth.class), "alice", "secret1");
        waitFor(auth::isFinishing);
        assertEquals(PrefsActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertEquals("alice", new SeekDroidPrefs(auth).getAccountEmail());

        UserAuth again = Robolectric.setupActivity(UserAuth.class);
        // After a registration the new-or-existing choice is hidden and the stored username is
        // filled in.
        assertEquals(View.GONE, again.findViewById(R.id.newUserSelectionLayout).getVisibility());
        assertEquals("alice", again.userNameField.getText().toString());
        submit(again, "alice", "secret1");
        waitFor(again::isFinishing);
    }

    @Test
    public void refusalsAreCountedAndFourthClosesScreen() throws Exception {
        UserAuth first = submit(Robolectric.setupActivity(UserAuth.class), "bobby", "secret1");
        waitFor(first::isFinishing);
        // Clears only local preferences: the server still holds "bobby", so the next registration
        // of that name is refused as taken and counted as attempt 1.
        first.userPrefs.prefs.edit().clear().commit();
        UserAuth auth = submit(Robolectric.setupActivity(UserAuth.class), "bobby", "secret1");
        waitFor(() -> auth.authAttempts == 1);
        assertEquals(auth.getString(R.string.auth_username_taken), ShadowToast.getTextOfLatestToast());

        // Chooses the existing-user branch, so later submits with a wrong code are refused as
        // incorrect and counted as attempts 2 and 3.
        auth.findViewById(R.id.RadioButtonNo).performClick();
        for (int attempt = 2; attempt <= 3; attempt++) {
            submit(auth, "bobby", "wrong12");
            int expected = attempt;
            waitFor(() -> auth.authAttempts == expected);
            assertEquals(auth.getString(R.string.auth_incorrect), ShadowToast.getTextOfLatestToast());
        }
        // The fourth refusal closes the screen with the too-many-attempts toast.
        submit(auth, "bobby", "wrong12");
        waitFor(auth::isFinishing);
        assertEquals(auth.getString(R.string.login_signup_too_many_attempts), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortUsernameRefusedAndCancelCloses() {
        // A two-character username is refused at once with a toast, without waiting, and the
        // screen stays open.
        UserAuth auth = submit(Robolectric.setupActivity(UserAuth.class), "ab", "secret1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Username is not long enough"));
        assertFalse(auth.isFinishing());
        auth.findViewById(R.id.CancelButton).performClick();
        assertTrue(auth.isFinishing());
    }
}
