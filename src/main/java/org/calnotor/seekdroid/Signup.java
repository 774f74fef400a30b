/*
 * Account-creation screen that validates the email, password, confirmation and device name
 * locally, then sends an adduser request. The reply comes back as a broadcast with the signup
 * AUTH_CALLBACK action. A SignupStatusReceiver listens for it only between onResume and onPause,
 * while a progress dialog shows that the request is out. onStop and onAuthFinished clear that
 * dialog. bindViews wires the views and runs again after a configuration change, so the newly
 * inflated layout keeps the typed text.
 */
package org.calnotor.seekdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Signup extends Activity implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

	Context signupContext;
	/**
	 * SignupHandler receives this activity; auth_receiver holds the receiver instance so onPause
	 * unregisters the same one.
	 */
	Handler signupHandler = new SignupHandler(this);
	BroadcastReceiver auth_receiver;
	int signupAttempts = 0;
	ProgressDialog progress_dialog;
	EditText emailField;
	EditText passwordField;
	private EditText passwordConfirmField;
	EditText deviceNameField;
	private Button signupButton;
	private ScrollView scrollView;
	SeekDroidPrefs settings = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		signupContext = this;
	 
		settings = new SeekDroidPrefs(signupContext);

		bindViews();
	}

	
	@Override
	public void onResume() {

		// A fresh receiver is registered on each resume; its action matches the callback action
		// passed in onClick.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("org.calnotor.seekdroid.signup.AUTH_CALLBACK");
		auth_receiver = new SignupStatusReceiver(this);
		this.registerReceiver(auth_receiver, intentFilter);
		
		super.onResume();
	}
	
	
	@Override
	public void onPause() {
		// IllegalArgumentException from a receiver that is not registered is ignored, so pausing
		// never fails here.
		try {
			this.unregisterReceiver(auth_receiver);
		} catch(IllegalArgumentException e){}
		
		super.onPause();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The dialog is dismissed when the activity stops, and the field is cleared so no later
		// check sees a dismissed dialog.
		if(progress_dialog != null && progress_dialog.isShowing()){
			progress_dialog.dismiss();
			progress_dialog = null;
		}		
	}
	
	
	void onAuthFinished() {
		// Only drops the reference; it does not dismiss the dialog.
		progress_dialog = null;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Retrieve the current user input
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String passwordConfirm = passwordConfirmField.getText().toString();
		String deviceName = deviceNameField.getText().toString();			
		
		super.onConfigurationChanged(newConfig);
		
		// Redraw the views
		setContentView(R.layout.signup);
		bindViews();
	
		// Write back the retrieved user input
		emailField.setText(email);
		passwordField.setText(password);
		passwordConfirmField.setText(passwordConfirm);
		deviceNameField.setText(deviceName);
	}
	
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		// The scroll target is the field's top plus a sixth of the display height: a 1200-pixel
		// display and a top of 300 give 200 + 300 = 500.
		int h = getWindowManager().getDefaultDisplay().getHeight();
		scrollView.smoothScrollTo(0, h/6 + view.getTop());
		if(view.getId() == deviceNameField.getId()) {
			// An empty device name is filled with the device model on focus and fully selected, so
			// typing replaces it.
			if(hasFocus && deviceNameField.getText().toString().equals("")) {
				deviceNameField.setText(Build.MODEL);
				deviceNameField.setSelection(0, Build.MODEL.length());
			}
		}
	}
	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Submit form when the user hits the 'go' action on the device name field
		if(actionId == EditorInfo.IME_ACTION_GO) {
			// Go on the device-name field acts like pressing the signup button; returning false
			// leaves the event to default handling.
			signupButton.performClick();
		}
		return false;
	}
	
	
	public void onClick(View clicked) {

		// Signup button was clicked
		if(clicked.getId() == signupButton.getId()) {
			// Sanity-check the user input
			emailField.setText(emailField.getText().toString().trim()); // Remove leading/trailing whitespace
			passwordField.setText(passwordField.getText().toString().trim());
	    	passwordConfirmField.setText(passwordConfirmField.getText().toString().trim());
	    	deviceNameField.setText(deviceNameField.getText().toString().trim());
	    	// The checks run in order and stop at the first failure, which shows one toast. The
	    	// order is email format, email characters, email length 5, password length 6 and
	    	// characters, the same for the confirmation, then equality.
	    	boolean inputIsValid = true;
	    	
	    	if(!InputUtils.isValidEmail(emailField.getText().toString())){
	    		
		    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_invalid_email), Toast.LENGTH_SHORT).show();
		    	inputIsValid = false;		    	
			}	        
	    	else if(!InputUtils.hasNoForbiddenChars(emailField.getText().toString())){
	        
	        	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_illegal_email), Toast.LENGTH_SHORT).show();
	        	inputIsValid = false;	        
	        }
	    	else if(!InputUtils.hasMinLength(emailField.getText().toString(), 5)) {
		    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_short_email) + " 5 "+ signupContext.getString(R.string.login_signup_please_try_again), Toast.LENGTH_SHORT).show();
		    	inputIsValid = false;		    	
	    	}
	    	else if(!InputUtils.hasMinLength(passwordField.getText().toString(), 6)) {
		    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_short_password)+6+" "+ signupContext.getString(R.string.login_signup_please_try_again), Toast.LENGTH_SHORT).show();
		    	inputIsValid = false;
	    	}
	    	else if(!InputUtils.hasNoForbiddenChars(passwordField.getText().toString())) {
		    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_illegal_password), Toast.LENGTH_SHORT).show();
		    	inputIsValid = false;
	    	}
	    	else if(!InputUtils.hasMinLength(passwordConfirmField.getText().toString(), 6)) {
		    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_short_password)+6+" "+ signupContext.getString(R.string.login_signup_please_try_again), Toast.LENGTH_SHORT).show();
		    	inputIsValid = false;
	    	}
	    	else if(!InputUtils.hasNoForbiddenChars(passwordConfirmField.getText().toString())) {
		    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_illegal_password), Toast.LENGTH_SHORT).show();
		    	inputIsValid = false;
	    	}
			else if(!passwordField.getText().toString().equals(passwordConfirmField.getText().toString())){
	    		
		    	Toast.makeText(signupContext, signupContext.getString(R.string.signup_passwords_do_not_match), Toast.LENGTH_SHORT).show();
		    	inputIsValid = false;
			}
	    	else if(deviceNameField.getVisibility() == View.VISIBLE) {
	    		if(!InputUtils.hasMinLength(deviceNameField.getText().toString(), 2)) {
			    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_short_device_name) + 2+" "+ signupContext.getString(R.string.login_signup_please_try_again),Toast.LENGTH_SHORT).show();
				inputIsValid = false;
	    		}
	  	        else if(!InputUtils.hasNoForbiddenChars(deviceNameField.getText().toString())){
			  	         
			    	Toast.makeText(signupContext, signupContext.getString(R.string.login_signup_illegal_device_name), Toast.LENGTH_SHORT).show();
			    	inputIsValid = false;		    	
	    		}
	    	}
	    	
	    	if(inputIsValid) {
	    		// Only the email and password are sent; the callback action matches the one
	    		// auth_receiver was registered for in onResume.
	    		ServerRequests.sendAccountRequest(signupContext, "adduser", emailField.getText().toString(), passwordField.getText().toString(),
						"org.calnotor.seekdroid.signup.AUTH_CALLBACK");

	    		// The indeterminate dialog is cancelable, so the user can dismiss it while the
	    		// request runs.
	    		progress_dialog = ProgressDialog.show(signupContext, "", signupContext.getString(R.string.signup_create_account), true, true); 
	    	}
		}		
		// Signup Email field was clicked
		if(clicked.getId() == emailField.getId()) {
			// Pre-fill if possible
			String gmail = ServerRequests.getGoogleAccountName(signupContext);
			// Prefilled only when an account name is found and the field is empty, then selected
			// so the user can type over it.
			if(gmail != null && emailField.getText().toString().equals("")) {
				emailField.setText(gmail);
				// Pre-select the pre-filled text (so the user can overtype)
				emailField.setSelection(0, gmail.length());
			}
		}
	}
	
	private void bindViews() {
		
		emailField = (EditText) findViewById(R.id.signup_email);
		passwordField = (EditText) findViewById(R.id.signup_password);
		passwordConfirmField = (EditText) findViewById(R.id.signup_password_confirm);
		deviceNameField = (EditText) findViewById(R.id.signup_device_name);
		signupButton = (Button) findViewById(R.id.signup_signup_button);
		scrollView = (ScrollView) findViewById(R.id.signup_scroll);

		// Email gets a click listener for prefill; the password fields and device name use focus
		// changes for scrolling.
		signupButton.setOnClickListener(this);
		emailField.setOnClickListener(this);
		passwordField.setOnFocusChangeListener(this);
		passwordConfirmField.setOnFocusChangeListener(this);
		deviceNameField.setOnFocusChangeListener(this);
		deviceNameField.setOnEditorActionListener(this);
	}

}
