/*
 * Checks the launcher's two button labels and that each button starts its screen.
 */
package org.calnotor.seekdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsOpenLoginAndSignup() {
        // setupActivity runs create, start and resume, so the buttons are inflated and wired.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Button login = main.findViewById(R.id.main_login_button);
        Button signup = main.findViewById(R.id.main_signup_button);
        assertEquals("Log in", login.getText().toString());
        assertEquals("Sign up", signup.getText().toString());

        // Each getNextStartedActivity call takes the oldest recorded intent, so the login intent
        // is checked before the signup click records its own.
        login.performClick();
        assertEquals(Login.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        signup.performClick();
        assertEquals(Signup.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
