/*
 * Settings screen for the remote-control features. It loads the preference layout and fills each
 * checkbox and the SMS code from SeekDroidPrefs. It then routes every user edit through
 * onPreferenceChange and every tap on a link or action item through onPreferenceClick. Both
 * handlers branch on the preference key and write changes back to the shared prefs held by
 * settings. Device-admin status is requested through a system prompt whose result returns to
 * onActivityResult with request code 1, and the admin item and the wipe-phone checkbox are kept in
 * step with it. Each creation also prompts for a new SMS code while a default one is in use and
 * starts server registration when the device is not registered.
 */
package org.calnotor.seekdroid;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

public class PrefsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Wrapper over the app's stored settings; onPreferenceChange edits its prefs field directly
	 * for most checkbox keys.
	 */
	SeekDroidPrefs settings = null;
	EditTextPreference smsCodePref;
	private CheckBoxPreference wipeSdPref;
        private CheckBoxPreference wipePhonePref;
	private CheckBoxPreference deviceInfoPref;
	private CheckBoxPreference smsEnablePref;
	private CheckBoxPreference smsLocationPref;
	private CheckBoxPreference smsLockPref;
    private CheckBoxPreference smsAlarmPref;
    private CheckBoxPreference smsWipePhonePref;
	private CheckBoxPreference smsWipeSdPref;
        private Preference tosPref;
	private Preference websitePref;
	private Preference contactPref;
        private Preference helpPref;
        private Preference phoneLoginPref;
        private Preference deviceAdminPref;
        private Preference c2dmReRegisterPref;
        private Preference smsHelpPref;
	/**
	 * Taken from the launching intent's "password" extra when present; stays an empty string
	 * otherwise.
	 */
	private String password = "";
	/**
	 * Points at this activity; set in onCreate before any handler uses it for strings, toasts and
	 * server calls.
	 */
	private Context context = null;
        /**
         * Names the DeviceAdmin receiver; every admin check, request and removal pairs it with
         * devicePolicyManager.
         */
        ComponentName adminComponent;
        DevicePolicyManager devicePolicyManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	
    	settings = new SeekDroidPrefs(this);
    	context = this;
    	
    	
    	// Extract the data...
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("password")) {
        	password = intent.getStringExtra("password");
        }
	
        // Must run before the findPreference calls below, and each cast there relies on the XML
        // declaring that key with the matching preference type.
        addPreferencesFromResource(R.xml.prefs); // loads preferences defined in XML
        PreferenceScreen prefSet = getPreferenceScreen();
        adminComponent = new ComponentName(this, DeviceAdmin.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                
        smsCodePref = (EditTextPreference) prefSet.findPreference("SMSCode");
        wipeSdPref = (CheckBoxPreference) prefSet.findPreference("WipeSD");
        wipePhonePref = (CheckBoxPreference) prefSet.findPreference("WipePhone");
        deviceInfoPref = (CheckBoxPreference) prefSet.findPreference("DeviceInfoPref");
        smsEnablePref = (CheckBoxPreference) prefSet.findPreference("SMSEnable");
        smsLocationPref = (CheckBoxPreference) prefSet.findPreference("SMSLocation");
        smsLockPref = (CheckBoxPreference) prefSet.findPreference("SMSLock");
        smsAlarmPref = (CheckBoxPreference) prefSet.findPreference("SMSAlarm");
        smsWipePhonePref = (CheckBoxPreference) prefSet.findPreference("SMSWipePhone");
        smsWipeSdPref = (CheckBoxPreference) prefSet.findPreference("SMSWipeSD");
        tosPref = prefSet.findPreference("TOS");
        websitePref = prefSet.findPreference("ViewWebsite");
        helpPref = prefSet.findPreference("ViewHelp");
        contactPref = prefSet.findPreference("Contact");
        phoneLoginPref = prefSet.findPreference("PhoneLogin");
        deviceAdminPref = prefSet.findPreference("DeviceAdmin");
        c2dmReRegisterPref = prefSet.findPreference("C2DMReRegister");
        smsHelpPref = prefSet.findPreference("SMSHelp");

        // Screen values come from SeekDroidPrefs, so the stored settings decide what is shown each
        // time the screen opens.
        smsCodePref.setText(settings.getSmsCode());
        wipeSdPref.setChecked(settings.getWipeSd());        
        wipePhonePref.setChecked(settings.getWipePhone());
        deviceInfoPref.setChecked(settings.getDeviceInfo());
        smsEnablePref.setChecked(settings.getSmsEnable());
        smsLocationPref.setChecked(settings.getSmsLocation());
        smsLockPref.setChecked(settings.getSmsLock());
        smsAlarmPref.setChecked(settings.getSmsAlarm());
        smsWipePhonePref.setChecked(settings.getSmsWipePhone());
        smsWipeSdPref.setChecked(settings.getSmsWipeSd());
        
        // The layout's summary text has the account email appended; the preferences are inflated
        // anew on each creation, so the append happens once per inflated summary.
        phoneLoginPref.setSummary(phoneLoginPref.getSummary()+settings.getAccountEmail());
        
        // The SMS sub-options are usable only while SMS control is on; onPreferenceChange repeats
        // this same toggle when SMSEnable changes.
        if(settings.getSmsEnable()){        	
        	smsCodePref.setEnabled(true);
        	smsLocationPref.setEnabled(true);
        	smsLockPref.setEnabled(true);
            smsAlarmPref.setEnabled(true);
        	smsWipePhonePref.setEnabled(true);
        	smsWipeSdPref.setEnabled(true);
        } else {        	        	
        	smsCodePref.setEnabled(false);
        	smsLocationPref.setEnabled(false);
        	smsLockPref.setEnabled(false);
            smsAlarmPref.setEnabled(false);
        	smsWipePhonePref.setEnabled(false);
        	smsWipeSdPref.setEnabled(false);
        }

        refreshSmsCodeText();

        // The admin item's title and summary reflect the current admin state; onActivityResult and
        // the DeviceAdmin click handler update them later.
        if (devicePolicyManager.isAdminActive(adminComponent)){
            deviceAdminPref.setTitle(context.getString(R.string.prefs_device_admin_enabled_title));
            deviceAdminPref.setSummary(context.getString(R.string.prefs_device_admin_enabled_summary));
        } else{
            deviceAdminPref.setTitle(context.getString(R.string.prefs_device_admin_disabled_title));
            deviceAdminPref.setSummary(context.getString(R.string.prefs_device_admin_disabled_summary));
        }            

        // Listeners are attached after the initial values are set, so later user edits reach
        // onPreferenceChange and taps reach onPreferenceClick.
        smsCodePref.setOnPreferenceChangeListener(this);
        wipeSdPref.setOnPreferenceChangeListener(this);        
        wipePhonePref.setOnPreferenceChangeListener(this);
        deviceInfoPref.setOnPreferenceChangeListener(this);
        smsEnablePref.setOnPreferenceChangeListener(this);
        smsLocationPref.setOnPreferenceChangeListener(this);
        smsLockPref.setOnPreferenceChangeListener(this);
        smsAlarmPref.setOnPreferenceChangeListener(this);
        smsWipePhonePref.setOnPreferenceChangeListener(this);
        smsWipeSdPref.setOnPreferenceChangeListener(this);
        tosPref.setOnPreferenceClickListener(this);
        websitePref.setOnPreferenceClickListener(this);
        helpPref.setOnPreferenceClickListener(this);
        contactPref.setOnPreferenceClickListener(this);
        deviceAdminPref.setOnPreferenceClickListener(this);
        c2dmReRegisterPref.setOnPreferenceClickListener(this);
        smsHelpPref.setOnPreferenceClickListener(this);
        // Opens the system admin prompt whenever admin is not yet active, so this repeats on every
        // creation until the user accepts.
        requestDeviceAdmin(); //Required for the Wipe Phone functionality
        
        // The code counts as default when it is the literal four-zero code or the string-resource
        // default; the dialog then asks for a code of at least 4 characters.
        if(settings.getSmsCode().equals("0000") || settings.getSmsCode().equals(context.getString(R.string.default_sms_password)) ){
        	
        	// User still uses the default SMS code. Prompt for a new code
        	showSmsPasswordDialog(context.getString(R.string.prefs_default_sms_password_title),
				context.getString(R.string.prefs_default_sms_password_message), 4);
        }
                
        // Without a device id or a registration id, a full registration is started; with both
        // present, only the registration id is sent again.
        if(!settings.getRegistered()){
            if(settings.getDeviceId().equals("") || settings.getC2dmRegId().equals("")){
                ServerRequests.registerDevice(context);
            } else{
                //Updating the server with the current registration id:
                ServerRequests.updateRegId(context, settings.getC2dmRegId());
            }
        }

    }

    /**
     * Shared by onCreate, the WipePhone change and the DeviceAdmin click; a SecurityException here
     * is shown as a short toast instead of propagating.
     */
    private void requestDeviceAdmin(){

        try {
            if(!devicePolicyManager.isAdminActive(adminComponent)){
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.prefs_device_admin_explanation));
                // onActivityResult matches request code 1 to update the admin item once the prompt
                // closes.
                startActivityForResult(intent, 1); //1 = DeviceEnable ACTION
            } else{
                Log.d("SeekDroid PrefsActivity", "Device Admin already active!");
            }
        } catch (SecurityException e){
            Toast.makeText(context, context.getString(R.string.prefs_device_admin_error), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 1 is handled here; any other code goes to the base class.
		switch (requestCode) {
		case 1:
			// RESULT_OK means the user accepted the admin prompt; any other result sets the
			// disabled title and summary.
			if (resultCode == RESULT_OK) {
                                Log.i("SeekDroid PrefsActivity", "Admin enabled!");
                                deviceAdminPref.setTitle(context.getString(R.string.prefs_device_admin_enabled_title));
                                deviceAdminPref.setSummary(context.getString(R.string.prefs_device_admin_enabled_summary));
                                
			} else {
		                Log.i("SeekDroid PrefsActivity", "Admin enable FAILED!");
                                deviceAdminPref.setTitle(context.getString(R.string.prefs_device_admin_disabled_title));
                                deviceAdminPref.setSummary(context.getString(R.string.prefs_device_admin_disabled_summary));
			}
			break;
		default:
		    super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back finishes the activity and reports the key as not handled.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		this.finish();
    		return false;
    	}

		return super.onKeyDown(keyCode, event);
    }

	/**
	 * Opens a dialog where the user must enter their sms password
	 * @param title
	 * @param body
	 * @param limit
	 */
	final void showSmsPasswordDialog(final String title, final String body, final int limit) {

		
		Log.d("SeekDroid PrefsActivity", "User is changing their SMS password");
		// The EditText goes to PasswordChangeListener together with the minimum length, so the OK
		// button can read what was typed; both listeners also receive this activity.
		AlertDialog.Builder smsPasswordDialog = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		smsPasswordDialog.setTitle(title);
		smsPasswordDialog.setMessage(body);
		smsPasswordDialog.setView(input);
		smsPasswordDialog.setPositiveButton(getString(R.string.ok), new PasswordChangeListener(this, input, limit, this));
		smsPasswordDialog.setNegativeButton(getString(R.string.cancel), new CancelChangeListener(this, this));
		smsPasswordDialog.show();
	}


	/**
	 * Sets the text in the SMS Code field
	 */
	private void refreshSmsCodeText() {
		
		// Called at creation and after an accepted code change, so the field shows the stored
		// code.
		smsCodePref.setText(settings.getSmsCode());
		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		
		// Each branch is keyed on the preference key and at most one matches. Reaching the end
		// returns true, so the preference accepts newValue.
		String attr = preference.getKey();
		
		
    	if(attr.equals("SMSCode")){

           // Trimmed first: "  12  " becomes "12" (length 2) and is rejected, while " 1234 " is
           // saved as "1234".
           String code = ((String)newValue).trim();
		
	   // Too short: a new dialog asks again with a minimum of 4, the field reverts to the stored
	   // code, and returning false makes the preference discard the typed value.
	   if(code.length() < 4){
	   	  showSmsPasswordDialog(context.getString(R.string.prefs_short_password_title),
		context.getString(R.string.login_signup_short_password) + " 4" +
		context.getString(R.string.login_signup_please_try_again), 4);
		  
		smsCodePref.setText(settings.getSmsCode()); //Show old password
		return false;
	   } else{
		   settings.setSmsCode(code);
		   refreshSmsCodeText();
	   }
	
	}
	
    	if(attr.equals("WipeSD")){
		// Most checkbox keys write the new boolean straight to the shared prefs under the same key
		// and commit synchronously.
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("WipeSD", (Boolean)newValue);
		editor.commit();
	}
	
	    	if(attr.equals("WipePhone")){
		// The guard reads the stored flag, so it fires when wipe-phone is being turned on while
		// admin is inactive. It then asks for admin, warns, forces the box and the stored flag to
		// false, and rejects the change. Otherwise newValue is simply stored.
		if(!settings.getWipePhone() && !devicePolicyManager.isAdminActive(adminComponent)){
			requestDeviceAdmin();
			Toast.makeText(context, context.getString(R.string.prefs_device_admin_warning), Toast.LENGTH_LONG).show();
			wipePhonePref.setChecked(false);
			settings.setWipePhone(false);
			return false;
		} else {
			settings.setWipePhone((Boolean)newValue);
		}
		
	}

	if(attr.equals("DeviceInfoPref")){
		SharedPreferences.Editor editor = settings.prefs.edit();
		// Stored under "DeviceInfo", not under the preference key "DeviceInfoPref".
		editor.putBoolean("DeviceInfo", (Boolean)newValue);
		editor.commit();
	}
	
	if(attr.equals("SMSEnable")){
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("SMSEnable", (Boolean)newValue);
		editor.commit();
        // Same enable/disable set as in onCreate, driven by the new value instead of the stored
        // one.
        if((Boolean)newValue == true){
        	smsCodePref.setEnabled(true);
        	smsLocationPref.setEnabled(true);
        	smsLockPref.setEnabled(true);
            smsAlarmPref.setEnabled(true);
        	smsWipePhonePref.setEnabled(true);
        	smsWipeSdPref.setEnabled(true);
        } else {        	        	
        	smsCodePref.setEnabled(false);
        	smsLocationPref.setEnabled(false);
        	smsLockPref.setEnabled(false);
            smsAlarmPref.setEnabled(false);
        	smsWipePhonePref.setEnabled(false);
        	smsWipeSdPref.setEnabled(false);
        }
	
	}
	
	if(attr.equals("SMSLocation")){
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("SMSLocation", (Boolean)newValue);
		editor.commit();
	}
	
	if(attr.equals("SMSLock")){
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("SMSLock", (Boolean)newValue);
		editor.commit();
	}

	if(attr.equals("SMSAlarm")){
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("SMSAlarm", (Boolean)newValue);
		editor.commit();
	}
	
	if(attr.equals("SMSWipePhone")){
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("SMSWipePhone", (Boolean)newValue);
		editor.commit();
	}
	
	if(attr.equals("SMSWipeSD")){
		SharedPreferences.Editor editor = settings.prefs.edit();
		editor.putBoolean("SMSWipeSD", (Boolean)newValue);
		editor.commit();
	}	
	
      // true lets the preference keep the new value for every change not rejected above.
      return true;		
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		// Each key triggers at most one branch, and every branch falls through to return false.
		String attr = preference.getKey();
		
    	if(attr.equals("TOS")){
			Log.d("SeekDroid PrefsActivity", "Launch TOS");
			// TOS, website, help, contact and SMS help each open their URL string resource in
			// whatever app handles ACTION_VIEW.
			Uri uriUrl = Uri.parse(context.getString(R.string.tos_url));
			Intent webIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(webIntent);
		}
    	
    	if(attr.equals("ViewWebsite")){
			Log.d("SeekDroid PrefsActivity", "Launch Website");
            // The website opens only once registration is marked done. Until then, including after
            // a re-register tap, a toast says registration is still pending.
            if(settings.getRegistered()){
                Uri uriUrl = Uri.parse(context.getString(R.string.login_url));
    			Intent webIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
    			startActivity(webIntent);
            } else{
                Toast.makeText(context, context.getString(R.string.prefs_c2dm_still_registering_warning), Toast.LENGTH_SHORT).show();
            }				
		}
        
        if(attr.equals("ViewHelp")){
                Log.d("SeekDroid PrefsActivity", "Launch Helpsite");
                Uri uriUrl = Uri.parse(context.getString(R.string.help_url));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(webIntent);                              
        }
        
        if(attr.equals("Contact")){ 
			Log.d("SeekDroid PrefsActivity", "Launch Contact");
			Uri uriUrl = Uri.parse(context.getString(R.string.contact_url));
			Intent webIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
			startActivity(webIntent);
		}
        
        if(attr.equals("DeviceAdmin")){
            // Tapping the admin item toggles it. When active, it shows the disabled text, turns
            // wipe-phone off in storage and on screen, then removes the admin. When inactive, it
            // asks for admin instead.
            if (devicePolicyManager.isAdminActive(adminComponent)){
                try {
                    deviceAdminPref.setTitle(context.getString(R.string.prefs_device_admin_disabled_title));
                    deviceAdminPref.setSummary(context.getString(R.string.prefs_device_admin_disabled_summary));

                    settings.setWipePhone(false);
                    wipePhonePref.setChecked(false);

                    // Admin state is checked again right before removal, and only a log line is
                    // written when it is already gone; a SecurityException becomes a short toast.
                    if (devicePolicyManager.isAdminActive(adminComponent)) {
                        devicePolicyManager.removeActiveAdmin(adminComponent);
                        Log.d("SeekDroid PrefsActivity", "Device Admin Unregistered!");
                    }else{ Log.d("SeekDroid PrefsActivity", "Device Admin is already Unregistered!");}
                } catch (SecurityException e){
                 Toast.makeText(context, context.getString(R.string.prefs_device_admin_error), Toast.LENGTH_SHORT).show();
                }
            } else{
                requestDeviceAdmin();
            }
        }

        if(attr.equals("C2DMReRegister")){
            // Starts a new registration, shows a pending summary, disables this item and clears
            // the registered flag, which blocks ViewWebsite until the flag is set again.
            ServerRequests.registerDevice(context);
            c2dmReRegisterPref.setSummary(context.getString(R.string.prefs_c2dm_still_registering_warning));
            c2dmReRegisterPref.setEnabled(false);
            settings.setRegistered(false);
        }
        
        if(attr.equals("SMSHelp")){
                Log.d("SeekDroid PrefsActivity", "Launch SMS Helpsite");
                Uri uriUrl = Uri.parse(context.getString(R.string.sms_help_url));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(webIntent);                              
        }
		// false reports the click as not consumed.
		return false;		
	}
 
}
