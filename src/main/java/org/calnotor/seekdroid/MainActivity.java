/*
 * Launcher screen that wires its two buttons to LoginClickListener and SignupClickListener;
 * MainActivityTest checks that they start Login and Signup.
 */
package org.calnotor.seekdroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The launcher screen: a Log in and a Sign up button.
 */
public class MainActivity extends Activity {

    Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The application context, not the activity itself.
        appContext = getApplicationContext();

        findViewById(R.id.main_login_button).setOnClickListener(new LoginClickListener(this));
        findViewById(R.id.main_signup_button).setOnClickListener(new SignupClickListener(this));
    }
}
