/*
 * Drives the real screens end to end. open starts MainActivity, clicks a button and builds the
 * started activity from the captured intent; helpers then fill in fields and click. Requests run
 * on background threads, so each test waits with waitFor, mostly on isFinishing, before it asserts
 * saved prefs, toasts, attempt counters or the next started screen.
 */
package org.calnotor.seekdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-up (Signup) and log-in (Login) from MainActivity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    /**
     * Robolectric records the started intent instead of opening the screen, so it is taken and
     * built by hand; setup runs create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> screen, int button) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Passes a 5-letter device name, which meets the 2-character rule.
     */
    private static Signup signup(String email, String password, String confirm) {
        Signup signup = open(Signup.class, R.id.main_signup_button);
        submitSignup(signup, email, password, confirm, "Pixel");
        return signup;
    }

    private static void submitSignup(Signup signup, String email, String password, String confirm,
            String deviceName) {
        ((EditText) signup.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signup.findViewById(R.id.signup_password)).setText(password);
        ((EditText) signup.findViewById(R.id.signup_password_confirm)).setText(confirm);
        ((EditText) signup.findViewById(R.id.signup_device_name)).setText(deviceName);
        signup.findViewById(R.id.signup_signup_button).performClick();
    }

    private static Login login(String email, String password) {
        Login login = open(Login.class, R.id.main_login_button);
        // Login's fields are set directly; the device name stays empty, which Login accepts.
        login.emailField.setText(email);
        login.passwordField.setText(password);
        login.findViewById(R.id.login_login_button).performClick();
        return login;
    }

    private static String startedScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started; each call consumes the recorded intent.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signupTiesDeviceAndOpensSettings() throws Exception {
        Signup signup = signup("ann@example.com", "secret", "secret");
        // Waits for the background request, since the checks below depend on its outcome.
        waitFor(signup::isFinishing);
        assertEquals(PrefsActivity.class.getName(), startedScreen(signup));
        SeekDroidPrefs prefs = new SeekDroidPrefs(signup);
        assertEquals("ann@example.com", prefs.getAccountEmail());
        // A saved device id shows that sign-up also tied this device to the account.
        assertFalse(prefs.getDeviceId().isEmpty());
    }

    @Test
    public void signupFillsGoogleAccountAndRefusesBadInput() {
        Signup signup = open(Signup.class, R.id.main_signup_button);
        shadowOf(AccountManager.get(signup)).addAccount(new Account("ann@gmail.com", "com.google"));
        // Clicking the empty email field fills in the Google account added above.
        signup.emailField.performClick();
        assertEquals("ann@gmail.com", signup.emailField.getText().toString());

        // Each row changes one field of a valid sign-up and names the expected toast. startsWith
        // is used because the two length messages continue with the minimum and a please-try-again
        // text.
        String[][] refused = {
            {"ann.example.com", "secret", "secret", "Pixel", signup.getString(R.string.login_signup_invalid_email)},
            {"ann@example.com", "short", "short", "Pixel", signup.getString(R.string.login_signup_short_password)},
            {"ann@example.com", "sec'ret", "sec'ret", "Pixel", signup.getString(R.string.login_signup_illegal_password)},
            {"ann@example.com", "secret", "secreT", "Pixel", signup.getString(R.string.signup_passwords_do_not_match)},
            {"ann@example.com", "secret", "secret", "P", signup.getString(R.string.login_signup_short_device_name)},
        };
        for (String[] input : refused) {
            submitSignup(signup, input[0], input[1], input[2], input[3]);
            assertTrue(input[4], ShadowToast.getTextOfLatestToast().startsWith(input[4]));
            // No progress dialog means no request was sent.
            assertNull(signup.progress_dialog);
        }
    }

    @Test
    public void takenEmailRefusedAndFourthClosesSignup() throws Exception {
        // The first sign-up creates the account, so every later one with the same email is refused
        // as taken.
        waitFor(signup("bob@example.com", "secret", "secret")::isFinishing);
        Signup again = open(Signup.class, R.id.main_signup_button);
        for (int attempt = 1; attempt <= 3; attempt++) {
            submitSignup(again, "bob@example.com", "secret", "secret", "Pixel");
            // Copied into an effectively final local so the lambda can use it.
            int expected = attempt;
            // The counter goes 1, 2, 3 with the three refusals; the fourth submission below closes
            // the screen instead.
            waitFor(() -> again.signupAttempts == expected);
            assertEquals(again.getString(R.string.signup_already_exists), ShadowToast.getTextOfLatestToast());
        }
        submitSignup(again, "bob@example.com", "secret", "secret", "Pixel");
        waitFor(again::isFinishing);
        assertEquals(again.getString(R.string.login_signup_too_many_attempts), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginTiesDeviceAndOpensSettings() throws Exception {
        waitFor(signup("cat@example.com", "secret", "secret")::isFinishing);
        // Clearing prefs makes the device look new, so the device id checked below must come from
        // the login.
        new SeekDroidPrefs(Robolectric.setupActivity(MainActivity.class)).prefs.edit().clear().commit();

        Login login = login("cat@example.com", "secret");
        waitFor(login::isFinishing);
        assertEquals(PrefsActivity.class.getName(), startedScreen(login));
        assertFalse(login.prefs.getDeviceId().isEmpty());
    }

    @Test
    public void wrongPasswordCountedAndFourthClosesLogin() throws Exception {
        waitFor(signup("dan@example.com", "secret", "secret")::isFinishing);
        // This click is the first refusal. The loop clicks again with the same wrong password
        // after each check, making four refusals in all.
        Login login = login("dan@example.com", "wrong1");
        for (int attempt = 1; attempt <= 3; attempt++) {
            int expected = attempt;
            waitFor(() -> login.loginAttempts == expected);
            assertEquals(login.getString(R.string.login_incorrect), ShadowToast.getTextOfLatestToast());
            login.findViewById(R.id.login_login_button).performClick();
        }
        waitFor(login::isFinishing);
        assertEquals(login.getString(R.string.login_signup_too_many_attempts), ShadowToast.getTextOfLatestToast());
    }
}
