package org.calnotor.seekdroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserAuth extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	EditText	userNameField, secretCodeField;
	private EditText confirmField;
	RadioButton	newUserRadio;
	private RadioButton returningUserRadio;
	private Button		loginButton, cancelButton;
	private TextView	confirmText, titleText;
	private LinearLayout newUserLayout, confirmLayout;
	Context context;
	ProgressDialog progressDialog;
	private AuthCallback callback;
	private final Timer timer = new Timer(); // Runs every submit, cancelled in onDestroy

	SeekDroidPrefs userPrefs = null; // Access to the stored user preferences
	private String savedUsername = null; // Username read from the prefs, empty if none
	
/**
 * Initializes all the gui components. If a user has logged in in the past
 * on this device it queries the prefs to find the username and switches
 * the form to the returning user login.
 * Also it binds the click and checked change listeners.
 */
	private void initViews() {
		// Create form Nodes
		userNameField = (EditText) findViewById(R.id.authUserNameET);
		secretCodeField = (EditText) findViewById(R.id.authSecretCodeET);
		confirmField = (EditText) findViewById(R.id.authSecretCodeConfirmET);
		loginButton = (Button) findViewById(R.id.LoginButton);
		cancelButton = (Button) findViewById(R.id.CancelButton);
		newUserRadio = (RadioButton) findViewById(R.id.RadioButtonYes);
		returningUserRadio = (RadioButton) findViewById(R.id.RadioButtonNo);
		confirmText = (TextView) findViewById(R.id.secretCodeConfirmText);
		newUserLayout = (LinearLayout) findViewById(R.id.newUserSelectionLayout);
		confirmLayout = (LinearLayout) findViewById(R.id.secretCodeConfirmLayout);
		titleText = (TextView) findViewById(R.id.authTitle);
		
		// Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the
		// terms text into links.
		TextView tv = (TextView) findViewById(R.id.termsDis);
		Linkify.addLinks(tv, Linkify.ALL);

		Log.d("UserAuth", "savedUsername: " + savedUsername);
		// initViews must run only after onCreate has read savedUsername, because the field starts
		// as null and this call would throw on it. A non-empty saved name switches the form to the
		// returning-user login.
		if (!savedUsername.equals("")) {

			// Returning user: hide the registration controls
			Log.d("UserAuth", "RETURNING USER (prefs check)");
			// Hiding newUserLayout also sends every login press down the "authuser" path, since
			// onClick only registers while this layout is visible.
			newUserLayout.setVisibility(LinearLayout.GONE);
			confirmLayout.setVisibility(LinearLayout.GONE);
			newUserRadio.setChecked(false);
			returningUserRadio.setChecked(true);
			titleText.setText("Login to Seek Droid");
			userNameField.setText(savedUsername);

		}

		loginButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		newUserRadio.setOnCheckedChangeListener(this);
		returningUserRadio.setOnCheckedChangeListener(this);

	}

	

	/**
	 * Sends the user edit text data to the server for validation 
	 * or adds a new user if the action equals: adduser.
	 * 
	 * The request runs on a timer thread and its result is passed
	 * to the callback.
	 * @param	action		the url action value to POST to the server.
	 */
	private void submitCredentials(String action) {
						
		// These are the same trimmed values that isValidInput accepted.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", userNameField
				.getText().toString().trim()));
		nameValuePairs.add(new BasicNameValuePair("code", secretCodeField
				.getText().toString().trim()));
		// With delay 0, AuthTask starts at once on the Timer's own thread rather than the UI
		// thread. The result reaches the activity only through the callback.
		timer.schedule(new AuthTask(context, nameValuePairs, action, callback), 0);
	}

	
	/**
	 * Checks fields for minimum length of three for usernames and six for passwords.
	 * Blacklist double quotes ("), single quotes (') and backslashes (\).
	 * @param 	theID	The ID of the field component to target.
	 * @return			Returns a true if we have a valid field, else false.
	 */
	private boolean isValidInput(int theID) {
		// theID must be the id of the username or password field. For any other id, value stays
		// null and the return statement throws.
		String value = null;
		int limit = 0;
		
		if (userNameField.getId() == theID) {
			value = userNameField.getText().toString().trim();
			// Example: "ab" fails because 2 < 3, "abc" passes, and "abc'd" fails on the quote
			// whatever its length.
			limit = 3;
		}
		// Are we looking at the password field?
		if (secretCodeField.getId() == theID) {
			value = secretCodeField.getText().toString().trim();
			limit = 6;
		}

		/**
		 * Reject the value if it contains a blacklisted character,
		 * else check if it meets the minimum limit
		 */
		return !(  value.contains("\"") || value.contains("'") || value.contains("\\")  )  && value.length() >= limit;

	}

	/**
	 * Launches the preferences activity and closes this one.
	 */
	void launchPrefsActivity() {
		Intent intent = new Intent(context, PrefsActivity.class);
		Log.d("UserAuth", "Launching PrefsActivity!  Finishing UserAuth");
		startActivity(intent);
		finish();
	}

	/**
	 * Handles the state change for the Registration radio and returning
	 * user radio buttons. 
	 * @param	buttonView			The radio button whose state changed.
	 * @param	isChecked			True if the button was checked, else false.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// - RADIO Button Config
		if (newUserRadio.getId() == buttonView.getId() && isChecked) {
			// The two radios are kept exclusive by hand. Unchecking the other one fires this
			// listener again with isChecked false, which both branches ignore, so there is no
			// recursion.
			returningUserRadio.setChecked(false);
			confirmField.setVisibility(View.VISIBLE);
			confirmText.setText("Confirm:         ");
			confirmField.setText("");
		}
		// - RADIO Button Config
		if (returningUserRadio.getId() == buttonView.getId() && isChecked) {
			newUserRadio.setChecked(false);
			// INVISIBLE keeps the field's space in the layout, so the note text does not shift
			// position.
			confirmField.setVisibility(View.INVISIBLE);
			confirmText.setText("Note: You may only have one device per login.");
			confirmField.setText("");
		}

	}


	/**
	 * Listener for click event handles all the login
	 * form navigation. If login button was pressed it
	 * validates the fields and either sends a auth login
	 * request to the server or a new user registration
	 * request.
	 * 
	 * if the cancel button was hit it closes this activity.
	 */
	@Override
	public void onClick(View v) {
		// Login Button Config
		if (v.getId() == loginButton.getId()) {
			// check if user wants to register or login
			if (newUserRadio.isChecked() && newUserLayout.getVisibility() == LinearLayout.VISIBLE) { 
				/**
				 * USER WANTS TO REGISTER 
				 */
				// Check if chosen uName and passwd are acceptable
				if (isValidInput(userNameField.getId())) {
					if (isValidInput(secretCodeField.getId())) {

						// This compares the untrimmed texts, so trailing spaces must match here
						// even though the submitted code is trimmed.
						if (secretCodeField.getText().toString()
								.equals(confirmField.getText().toString())) {
							// Password and confirm are equal, so register
							submitCredentials("adduser");
							
							// The dialog is shown after the request is scheduled and is
							// cancelable, so the user can dismiss it with Back. onStop also
							// dismisses it.
							progressDialog = ProgressDialog.show(context,
									"", "Checking if username is available..",
									true, true);
						}

						else { 
							Log.d("UserAuth", "Failed Creation! Passwords did not MATCH");
							Toast.makeText(
									context,
									"Passwords did not match\nPlease try again",
									Toast.LENGTH_LONG).show();

						}

					}

					else { 
						//Didnt meet pass Obligations
						Log.d("UserAuth", "Password Not Long Enough");
						Toast.makeText(
								context,
								"Password is not long enough or contatins special characters"
										+ "\n\nIt must be at least 6 characters long."
										+ "\nPlease try again",
								Toast.LENGTH_LONG).show();
					}

				}

				else { //Didnt meet uname Obligations
					Log.d("UserAuth", "Username Not Long Enough");
					Toast.makeText(
							context,
							"Username is not long enough or contatins special characters"
									+ "\n\nIt must be at least 3 characters long."
									+ "\nPlease try again", Toast.LENGTH_LONG)
							.show();
				}

			}// END OF USER WANTS TO REGISTER LOGIC ACTIONS

			else { /**
					 * USER WANTS TO LOGIN
					 * ACTIONS
					 */
				if (isValidInput(userNameField.getId())
						&& isValidInput(secretCodeField.getId())) {
					submitCredentials("authuser");
					progressDialog = ProgressDialog.show(context, "",
							"Authenticating...", true, true);
				} else {
					Log.d("UserAuth", "Username/Password not long enough");
					Toast.makeText(
							context,
							"Username/Password is not long enough or contatins special characters"
									+ "\n\nPlease try again",
							Toast.LENGTH_LONG).show();
				}

			}

		}

		// - CANCEL Button Config
		if (v.getId() == cancelButton.getId()) {
			// Close this activity
			Toast.makeText(context, "Goodbye", Toast.LENGTH_LONG).show();

			Log.d("UserAuth", "Hit Cancel");
			finish();

		}

	}
	
	
	/**
	 * This deals with the orientation flip problem.
	 * This callback is automatically called when our activty changes orientation,
	 * it saves the state of editable fields, reinitializes the component views,
	 * and write changes to these back to the screen.
	 * @param newConfig - new orientation config value.
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		// Save the current field values and radio selection.
		String tUserName = userNameField.getText().toString();
		String tPassword = secretCodeField.getText().toString();
		String tConfirm = confirmField.getText().toString();
		Boolean tSelection = newUserRadio.isChecked();
		
		super.onConfigurationChanged(newConfig);
		
		// Android calls this only when the activity handles configuration changes itself.
		// Otherwise the activity is recreated and onCreate runs instead.
		setContentView(R.layout.userauth);

		// Re-bind the views of the new layout.
		initViews();

		// Now we set the values when we switch on or off
		userNameField.setText(tUserName);
		secretCodeField.setText(tPassword);
		confirmField.setText(tConfirm);

		if (tSelection) {
			// setChecked fires onCheckedChanged when the state changes, and that clears
			// confirmField again.
			newUserRadio.setChecked(true);
			returningUserRadio.setChecked(false);
		} else {
			returningUserRadio.setChecked(true);
			newUserRadio.setChecked(false);
		}

	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// This must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userauth);

		context = this;
		
		// The callback is created before any submit, since submitCredentials passes it to
		// AuthTask.
		callback = new UserAuthCallback(this);

		userPrefs = new SeekDroidPrefs(context);
		// savedUsername has to be set before initViews, which branches on it.
		savedUsername = userPrefs.getAccountEmail();

		initViews();

	}

	
	/**
	 * After, but not during onPause, the progressDialog
	 * is dismissed.
	 */
	public void onStop() {
		super.onStop();

		// A dialog still showing after the activity stops would outlive its window. It is nulled
		// only if it was showing.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}


	/**
	 * The handler is built during construction, before onCreate, with this activity as its target.
	 */
	Handler handler = new AuthHandler(this);
	int authAttempts = 0;


}
