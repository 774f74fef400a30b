package org.calnotor.seekdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Object that handles all access to the settings system.
 */
public final class SeekDroidPrefs {
    
    /**
     * Shared preferences.
     */
    SharedPreferences prefs = null;

    /**
     * Application context.
     */
    private Context context;

    /**
     * Open the SharedPreferences.
     * 
     * @param settingsContext
     *            To open settings in
     */
    public SeekDroidPrefs(final Context settingsContext) {
        // The context is kept for the resource lookup in getSmsCode and the content resolver
        // lookup in getAndroidId.
        this.context = settingsContext;

        // Open the settings
        prefs = context.getSharedPreferences("SDPrefs_V2", Context.MODE_PRIVATE);
    }

    /**
     * Returns whether the user wants to wipe their SD card.
     * 
     * @return Whether SD card will be wiped or not
     */
    public Boolean getWipeSd() {
        return prefs.getBoolean("WipeSD", false);
    }

    /**
     * Returns whether user wants their phone wiped.
     * 
     * @return Whether the phone will be wiped
     */
    public Boolean getWipePhone() {
        return prefs.getBoolean("WipePhone", false);
    }

    /**
     * Sets whether the user wants their phone wiped.
     * 
     * @param wipePhone
     *            Setting to write
     */
    public void setWipePhone(final Boolean wipePhone) {
        // Write the new setting
        SharedPreferences.Editor editor = prefs.edit();
        // putBoolean unboxes the Boolean, so a null wipePhone throws NullPointerException. The
        // same holds for every Boolean and Long setter below.
        editor.putBoolean("WipePhone", wipePhone);
        // commit writes synchronously and blocks the caller. Its boolean result is ignored here
        // and in every other setter.
        editor.commit();
    }

    /**
     * Whether device info is enabled.
     * 
     * @return If it is enabled
     */
    public Boolean getDeviceInfo() {
        // Device info defaults to on, while the wipe settings default to off.
        return prefs.getBoolean("DeviceInfo", true);
    }

    /**
     * Has this phone been registered yet?
     * 
     * @return If it has been registered
     */
    public Boolean getRegistered() {
        return prefs.getBoolean("REGISTERED", false);
    }

    /**
     * Sets whether this phone is registered.
     * 
     * @param registered
     *            Registration status
     */
    public void setRegistered(final Boolean registered) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("REGISTERED", registered);
        editor.commit();
    }

    /**
     * Retrieves the C2DM registration ID.
     * 
     * @return C2DM registration ID
     */
    public String getC2dmRegId() {
        // The key is C2DMRegId_GCM. An empty string means no registration id has been stored.
        return prefs.getString("C2DMRegId_GCM", "");
    }

    /**
     * Sets the C2DM registration ID.
     * 
     * @param regid
     *            C2DM registration ID
     */
    public void setC2dmRegId(final String regid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("C2DMRegId_GCM", regid);
        editor.commit();
    }

    /**
     * Returns device id if already set.
     * 
     * @return Empty string if not already set, otherwise the device id.
     */
    public String getDeviceId() {
        return prefs.getString("DeviceID", "");
    }

    /**
     * Returns the SMS code.
     * 
     * @return The SMS code
     */
    public String getSmsCode() {
        // Until a code is saved, this falls back to the default_sms_password resource.
        return prefs.getString("SMSCode",
                context.getString(R.string.default_sms_password));
    }

    /**
     * Sets the SMS code.
     * 
     * @param code
     *            The SMS code to set
     */
    public void setSmsCode(final String code) {
        SharedPreferences.Editor editor = prefs.edit();
        // Surrounding whitespace is trimmed before saving. A null code throws
        // NullPointerException.
        editor.putString("SMSCode", code.trim());
        editor.commit();
    }

    /**
     * Whether the SMS system is enabled.
     * 
     * @return If SMS is enabled
     */
    public Boolean getSmsEnable() {
        // The SMS enable, location and alarm settings default to on. The lock and both wipe
        // settings default to off.
        return prefs.getBoolean("SMSEnable", true);
    }

    /**
     * Whether location retrieval is enabled for SMS.
     * 
     * @return Whether location is enabled
     */
    public Boolean getSmsLocation() {
        return prefs.getBoolean("SMSLocation", true);
    }

    /**
     * Whether SMS alarms should be played.
     * 
     * @return Whether alarm is enabled
     */
    public Boolean getSmsAlarm() {
        return prefs.getBoolean("SMSAlarm", true);
    }

    /**
     * Whether SMS device lock is enabled?
     * 
     * @return Whether SMS lock is enabled
     */
    public Boolean getSmsLock() {
        return prefs.getBoolean("SMSLock", false);
    }

    /**
     * Whether SMS triggered wipe phone is enabled.
     * 
     * @return Whether SMS phone wipe is enabled
     */
    public Boolean getSmsWipePhone() {
        return prefs.getBoolean("SMSWipePhone", false);
    }

    /**
     * Whether SMS triggered wipe SDcard is enabled.
     * 
     * @return Whether SMS SDcard wipe is enabled.
     */
    public Boolean getSmsWipeSd() {
        return prefs.getBoolean("SMSWipeSD", false);
    }

    /**
     * Returns the android id to be used as the unique identifier.
     * 
     * @return Android id
     */
    @SuppressWarnings("PMD.LongVariable")
    public String getAndroidId() {
        // With no stored AndroidId, the system ANDROID_ID is returned. That lookup runs on every
        // call, even when a stored value exists, because the argument is evaluated first.
        return prefs.getString("AndroidId", Settings.Secure.getString(context
                .getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Returns the email account connected to this device.
     * 
     * @return Email account or default (blank) email account
     */
    public String getAccountEmail() {
        return prefs.getString("AccountEmail", "");
    }

    /**
     * Set the email account to associate with this device.
     * 
     * @param email
     *            The email to use
     */
    public void setAccountEmail(final String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AccountEmail", email);
        editor.commit();
    }

    /**
     * Set the backoff time.
     * 
     * @param backoffTime
     *            New backoff time
     */
    public void setBackoff(final Long backoffTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("Backoff", backoffTime);
        editor.commit();
    }

    /**
     * Get the backoff time.
     * @return Backoff time
     */
    public Long getBackoff() {
        // Defaults to 3000 when no backoff has been stored.
        return prefs.getLong("Backoff", 3000L);
    }

    public Boolean getLocationBreadcrumb() {
        // Breadcrumb mode defaults to off.
        return prefs.getBoolean("LocationBreadcrumb", false);
    }

    public void setLocationBreadcrumb(final Boolean breadcrumb) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("LocationBreadcrumb", breadcrumb);
        editor.commit();
    }

    public void setLocationBreadcrumbInterval(final long interval) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LocationBreadcrumbInterval", interval);
        editor.commit();
    }

}
