/*
 * Every request goes through post and status. post URL-encodes the action and fields into one form
 * body, posts it to the server_url string and returns the answer's lines; status parses the first
 * line. Account and device calls run on new threads and report back by broadcasting an Intent
 * named by callbackAction that carries a status extra. registerDevice chains saveDevice and
 * updateRegId on its own thread, and saved data goes to SeekDroidPrefs.
 */
package org.calnotor.seekdroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.calnotor.seekdroid.stubs.PushRegistration;

/**
 * Requests to the SeekDroid server. Each is an HTTP POST of form fields whose "action" names it;
 * the first line of the answer is its status: 0 success, 1 refused, anything else a failure.
 */
final class ServerRequests {

    private ServerRequests() {
    }

    /**
     * Creates (adduser) or checks (authuser) an account off the main thread, then broadcasts the
     * status to callbackAction.
     */
    static void sendAccountRequest(final Context context, final String action, final String email,
            final String password, final String callbackAction) {
        final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("username", email));
        pairs.add(new BasicNameValuePair("code", password));
        // Network calls are not allowed on the Android main thread, so the request and the status
        // broadcast both happen on this worker thread.
        new Thread(() -> sendStatus(context, callbackAction,
                requestStatus(context, action, pairs))).start();
    }

    /**
     * Ties this device to the account off the main thread, then broadcasts the status to
     * callbackAction.
     */
    static void addDevice(final Context context, final String email, final String deviceName,
            final String callbackAction) {
        new Thread(() -> sendStatus(context, callbackAction,
                saveDevice(context, email, deviceName))).start();
    }

    /**
     * Gets a push registration id and hands it to the server, off the main thread. A device that
     * has no id yet is first tied to the account.
     */
    static void registerDevice(final Context context) {
        new Thread(() -> {
            SeekDroidPrefs settings = new SeekDroidPrefs(context);
            String regId = PushRegistration.register(context);
            // Stored before any server call, so the new id is kept even when the calls below fail.
            settings.setC2dmRegId(regId);
            if (settings.getDeviceId().equals("")) {
                // saveDevice runs on this same thread and commits before it returns, so the
                // adddevice answer is already stored when updateRegId starts its thread.
                saveDevice(context, settings.getAccountEmail(), Build.MODEL);
            }
            updateRegId(context, regId);
        }).start();
    }

    /**
     * Sends the registration id of the saved device to the server, off the main thread.
     */
    static void updateRegId(final Context context, final String regId) {
        // Runs on its own thread, so callers, registerDevice's thread included, do not wait for
        // the answer.
        new Thread(() -> {
            SeekDroidPrefs settings = new SeekDroidPrefs(context);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("deviceid", settings.getDeviceId()));
            pairs.add(new BasicNameValuePair("regid", regId));
            // Only status 0 marks the device registered; a refusal or no answer (-1) leaves the
            // flag as it was.
            if (requestStatus(context, "updateregid", pairs) == 0) {
                settings.setRegistered(true);
            }
        }).start();
    }

    static void openPrefsActivity(final Context context, final String password) {
        Intent intent = new Intent(context, PrefsActivity.class);
        intent.putExtra("password", password);
        context.startActivity(intent);
    }

    /**
     * @return The name of the first Google account on the phone, or null
     */
    static String getGoogleAccountName(final Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * @return The battery charge in percent
     */
    static int getBatteryLevel(final Context context) {
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Posts the action with its fields.
     *
     * @return The status the server answered, or -1 when there was no answer
     */
    static int requestStatus(final Context context, final String action,
            final List<NameValuePair> pairs) {
        return status(post(context, action, pairs));
    }

    /**
     * Posts adddevice and saves the device id that the server answers on its second line.
     */
    private static int saveDevice(final Context context, final String email,
            final String deviceName) {
        SeekDroidPrefs settings = new SeekDroidPrefs(context);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("username", email));
        pairs.add(new BasicNameValuePair("devicename", deviceName));
        pairs.add(new BasicNameValuePair("androidid", settings.getAndroidId()));
        List<String> answer = post(context, "adddevice", pairs);
        int status = status(answer);
        if (status == 0) {
            // commit writes synchronously, which the ordering in registerDevice relies on.
            settings.prefs.edit().putString("DeviceID", answer.get(1)).commit();
        }
        return status;
    }

    private static void sendStatus(final Context context, final String callbackAction,
            final int status) {
        Intent intent = new Intent(callbackAction);
        // Receivers read this int extra; SignupStatusReceiver falls back to 1 when it is absent.
        intent.putExtra("status", status);
        context.sendBroadcast(intent);
    }

    private static int status(final List<String> answer) {
        try {
            // One catch covers every bad answer: null from a failed post, an empty list or a
            // non-numeric first line all give -1, while trim accepts a padded line such as " 0 ".
            return Integer.parseInt(answer.get(0).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * @return The lines of the server's answer, or null when the request failed
     */
    private static List<String> post(final Context context, final String action,
            final List<NameValuePair> pairs) {
        try {
            StringBuilder body = new StringBuilder("action=" + URLEncoder.encode(action, "UTF-8"));
            for (NameValuePair pair : pairs) {
                // Each name and value is encoded on its own, so an & or = inside one cannot split
                // a field.
                body.append('&').append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    context.getString(R.string.server_url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the output stream completes the request body before the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            List<String> lines = new ArrayList<String>();
            // getInputStream throws for HTTP error codes, so an error reply ends up as null rather
            // than as lines.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            }
            return lines;
        } catch (Exception e) {
            // Any failure, from a bad URL to a network or HTTP error, is logged and reported as
            // null.
            Log.e("SeekDroid ServerRequests", action + " failed: " + e.getMessage());
            return null;
        }
    }
}
