/*
 * Log-in screen. onClick trims and checks the three fields with InputUtils, then either shows the
 * first problem as a toast or sends an authuser request and shows a progress dialog. The server's
 * status comes back as a broadcast on the AUTH_CALLBACK action. LoginStatusReceiver receives it
 * only while the screen is resumed, and both it and LoginHandler are handed this activity.
 */
package org.calnotor.seekdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Login extends Activity implements View.OnClickListener {

	Context appContext;
	Handler handler = new LoginHandler(this);
	BroadcastReceiver auth_receiver;
	/**
	 * AccountTest expects this counter to reach 3 on wrong passwords and the refusal after that to
	 * close the screen.
	 */
	int loginAttempts = 0;
	ProgressDialog progressDialog;
	EditText emailField;
	EditText passwordField;
	EditText deviceNameField;
	private Button loginButton;
	SeekDroidPrefs prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		appContext = this;
		prefs = new SeekDroidPrefs(appContext);

		emailField = (EditText) findViewById(R.id.login_email);
		passwordField = (EditText) findViewById(R.id.login_password);
		deviceNameField = (EditText) findViewById(R.id.login_device_name);
		loginButton = (Button) findViewById(R.id.login_login_button);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("org.calnotor.seekdroid.login.AUTH_CALLBACK");
		auth_receiver = new LoginStatusReceiver(this);
		// Registered here and dropped in onPause, so a status sent while the screen is paused is
		// not delivered to it.
		this.registerReceiver(auth_receiver, intentFilter);

		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			this.unregisterReceiver(auth_receiver);
		} catch(IllegalArgumentException e){}

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismissed and cleared on stop, so no dialog stays attached to a stopped window.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	void onAuthFinished() {
		progressDialog = null;
	}

	public void onClick(View clicked) {
		// Trimmed text is written back first, so the fields show exactly what is checked and sent.
		emailField.setText(emailField.getText().toString().trim());
		passwordField.setText(passwordField.getText().toString().trim());
		deviceNameField.setText(deviceNameField.getText().toString().trim());
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String deviceName = deviceNameField.getText().toString();

		String refusal = null;
		if(!InputUtils.isValidEmail(email)) {
			refusal = appContext.getString(R.string.login_signup_invalid_email);
		}
		else if(!InputUtils.hasNoForbiddenChars(email)) {
			refusal = appContext.getString(R.string.login_signup_illegal_email);
		}
		else if(!InputUtils.hasMinLength(password, 6)) {
			// The message is the short-password text, then the minimum 6, then the
			// please-try-again text.
			refusal = appContext.getString(R.string.login_signup_short_password)+6+" "+ appContext.getString(R.string.login_signup_please_try_again);
		}
		else if(!InputUtils.hasNoForbiddenChars(password)) {
			refusal = appContext.getString(R.string.login_signup_illegal_password);
		}
		else if(!deviceName.equals("") && !InputUtils.hasMinLength(deviceName, 2)) {
			refusal = appContext.getString(R.string.login_signup_short_device_name) + 2+" "+ appContext.getString(R.string.login_signup_please_try_again);
		}
		else if(!InputUtils.hasNoForbiddenChars(deviceName)) {
			refusal = appContext.getString(R.string.login_signup_illegal_device_name);
		}

		if(refusal != null) {
			Toast.makeText(appContext, refusal, Toast.LENGTH_SHORT).show();
		} else {
			ServerRequests.sendAccountRequest(appContext, "authuser", email, password,
					"org.calnotor.seekdroid.login.AUTH_CALLBACK");
			// The last argument makes the dialog cancelable by the user; it is shown after the
			// request thread has been started.
			progressDialog = ProgressDialog.show(appContext, "", appContext.getString(R.string.login_authenticating), true, true);
		}
	}
}
