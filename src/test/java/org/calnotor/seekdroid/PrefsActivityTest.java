/*
 * Opens PrefsActivity with a password extra, as ServerRequests.openPrefsActivity does, and checks
 * it through its preferences, its dialogs and the intents it starts. Tests call onPreferenceChange
 * and onPreferenceClick directly, answer AlertDialogs through the Robolectric shadow, and idle the
 * main looper so posted work runs. Only the first test signs up, so only it sees a saved account,
 * a registration and server state.
 */
package org.calnotor.seekdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, as sign-up, log-in and UserAuth leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest extends ServerTestBase {

    private static PrefsActivity open() {
        return Robolectric.buildActivity(PrefsActivity.class,
                new Intent().putExtra("password", "secret")).setup().get();
    }

    private static Preference pref(PrefsActivity prefs, String key) {
        return prefs.getPreferenceScreen().findPreference(key);
    }

    /**
     * Fills the EditText that is the latest AlertDialog's view and presses the given button;
     * idling the looper runs what the click posted, such as a follow-up dialog or toast.
     */
    private static void answerCodeDialog(String code, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSavesAndRegistersAfterSignup() throws Exception {
        Signup signup = Robolectric.setupActivity(Signup.class);
        signup.emailField.setText("eve@example.com");
        signup.passwordField.setText("secret");
        ((EditText) signup.findViewById(R.id.signup_password_confirm)).setText("secret");
        signup.deviceNameField.setText("Pixel");
        signup.findViewById(R.id.signup_signup_button).performClick();
        // Sign-up must finish first, so the settings show its account and device.
        waitFor(signup::isFinishing);

        PrefsActivity prefs = open();
        SeekDroidPrefs settings = prefs.settings;
        // The defaults a new account starts with: code 1234, location on, lock off.
        assertEquals("1234", prefs.smsCodePref.getText());
        assertTrue(((CheckBoxPreference) pref(prefs, "SMSLocation")).isChecked());
        assertFalse(((CheckBoxPreference) pref(prefs, "SMSLock")).isChecked());
        assertTrue(pref(prefs, "PhoneLogin").getSummary().toString().endsWith("eve@example.com"));
        // Opening the screen asks for device admin through an activity started for result.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(prefs).getNextStartedActivityForResult().intent.getAction());

        answerCodeDialog("4321", DialogInterface.BUTTON_POSITIVE);
        assertEquals("4321", settings.getSmsCode());
        // true from onPreferenceChange means the change is accepted, and the next line shows it
        // was stored.
        assertTrue(prefs.onPreferenceChange(pref(prefs, "SMSLock"), true));
        assertTrue(settings.getSmsLock());

        // Registration runs on background threads; once it is done, the server holds the same id
        // as the prefs.
        waitFor(settings::getRegistered);
        String firstRegId = settings.getC2dmRegId();
        assertEquals(firstRegId, server.regId(settings.getDeviceId()));
        prefs.onPreferenceClick(pref(prefs, "ViewWebsite"));
        assertEquals(prefs.getString(R.string.login_url),
                shadowOf(prefs).getNextStartedActivity().getDataString());

        // Re-registering gets a new id, which replaces the old one on the server too.
        prefs.onPreferenceClick(pref(prefs, "C2DMReRegister"));
        waitFor(settings::getRegistered);
        assertNotEquals(firstRegId, settings.getC2dmRegId());
        assertEquals(settings.getC2dmRegId(), server.regId(settings.getDeviceId()));
    }

    @Test
    public void smsCodeTooShortIsAskedAgainAndCancelKeepsIt() {
        PrefsActivity prefs = open();
        // A 2-character code is refused and asked for again under the short-password title;
        // cancelling then leaves 1234.
        answerCodeDialog("12", DialogInterface.BUTTON_POSITIVE);
        assertEquals(prefs.getString(R.string.prefs_short_password_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answerCodeDialog("9876", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(prefs.getString(R.string.prefs_nothing_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", prefs.settings.getSmsCode());
        assertEquals("1234", prefs.smsCodePref.getText());

        prefs.smsCodePref.performClick(prefs.getPreferenceScreen());
        // The preference's own dialog refuses a 2-character code as well.
        prefs.smsCodePref.getEditText().setText("12");
        ((AlertDialog) prefs.smsCodePref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", prefs.smsCodePref.getText());
    }

    @Test
    public void smsEnableOffGreysOutSmsEntries() {
        PrefsActivity prefs = open();
        // Turning SMS off greys out the six entries that depend on it.
        prefs.onPreferenceChange(pref(prefs, "SMSEnable"), false);
        assertFalse(prefs.settings.getSmsEnable());
        for (String key : new String[] {"SMSCode", "SMSLocation", "SMSLock", "SMSAlarm", "SMSWipePhone", "SMSWipeSD"}) {
            assertFalse(key, pref(prefs, key).isEnabled());
        }
    }

    @Test
    public void wipePhoneNeedsDeviceAdminWhichCanBeTurnedOff() {
        PrefsActivity prefs = open();
        // Kept so that receiveResult can answer exactly this request.
        Intent request = shadowOf(prefs).getNextStartedActivityForResult().intent;
        // With no active admin, turning wipe-phone on is refused with a warning and the box stays
        // clear.
        pref(prefs, "WipePhone").performClick(prefs.getPreferenceScreen());
        assertEquals(prefs.getString(R.string.prefs_device_admin_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.settings.getWipePhone());
        assertFalse(((CheckBoxPreference) pref(prefs, "WipePhone")).isChecked());

        ComponentName admin = new ComponentName(prefs, DeviceAdmin.class);
        DevicePolicyManager dpm = (DevicePolicyManager) prefs.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marks DeviceAdmin active, as granting the request would, before the result arrives.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(prefs).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(prefs.getString(R.string.prefs_device_admin_enabled_title), pref(prefs, "DeviceAdmin").getTitle());
        prefs.onPreferenceChange(pref(prefs, "WipePhone"), true);
        assertTrue(prefs.settings.getWipePhone());

        // Clicking the entry again turns admin off and clears WipePhone with it.
        prefs.onPreferenceClick(pref(prefs, "DeviceAdmin"));
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(prefs.settings.getWipePhone());
        assertEquals(prefs.getString(R.string.prefs_device_admin_disabled_title), pref(prefs, "DeviceAdmin").getTitle());
    }

    @Test
    public void websiteWaitsForRegistrationAndPagesOpen() {
        PrefsActivity prefs = open();
        // Drains the device-admin request, so getNextStartedActivity below returns only page
        // intents.
        shadowOf(prefs).getNextStartedActivityForResult();
        // Nothing is registered in this test, so the website is refused with a still-registering
        // toast.
        prefs.onPreferenceClick(pref(prefs, "ViewWebsite"));
        assertEquals(prefs.getString(R.string.prefs_c2dm_still_registering_warning), ShadowToast.getTextOfLatestToast());

        // Each pair is a preference key and the last path segment of its page under server_url.
        String[][] pages = {{"TOS", "tos"}, {"ViewHelp", "help"}, {"Contact", "contact"}, {"SMSHelp", "smshelp"}};
        for (String[] page : pages) {
            prefs.onPreferenceClick(pref(prefs, page[0]));
            Intent view = shadowOf(prefs).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith(RuntimeEnvironment.getApplication().getString(R.string.server_url)));
            assertTrue(view.getDataString().endsWith("/" + page[1]));
        }
    }
}
