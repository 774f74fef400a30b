/*
 * Carries out one remote command per intent. The command text is lowercased, matched against five
 * words and acted on only when SeekDroidPrefs allows it; lock and wipephone also need DeviceAdmin
 * to be an active device administrator. A locate command is passed to the Location service with
 * the sender's number. The alarm plays the default alarm sound at full alarm volume, and wipesd
 * deletes everything under external storage. Unknown or switched-off commands fall through every
 * branch and do nothing.
 */
package org.calnotor.seekdroid;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Runs the commands that SMSReceiver takes out of an SMS, each only while its SMS setting is on.
 */
public class CmdHandler extends WakefulIntentService {

    @Override
    protected void doWakefulWork(Intent intent) {
        String command = intent.getStringExtra("command").toLowerCase(Locale.US);
        String extra = intent.getStringExtra("extra");
        Log.d("SeekDroid CmdHandler", "Command: " + command + " " + extra);

        SeekDroidPrefs settings = new SeekDroidPrefs(this);
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Checked once and shared by the lock and wipephone branches, the two that call
        // DevicePolicyManager.
        boolean adminActive = devicePolicyManager.isAdminActive(new ComponentName(this, DeviceAdmin.class));

        if (command.equals("locate") && settings.getSmsLocation()) {
            Intent locationIntent = new Intent(this, Location.class);
            // The same extra keys that Location.onStartCommand reads.
            locationIntent.putExtra("sourceOfMsg", intent.getBooleanExtra("sourceOfMsg", false));
            locationIntent.putExtra("smsPhoneNumber", intent.getStringExtra("smsPhoneNumber"));
            startService(locationIntent);
        } else if (command.equals("lock") && settings.getSmsLock() && adminActive) {
            devicePolicyManager.lockNow();
        } else if (command.equals("alarm") && settings.getSmsAlarm()) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Flags 0: the volume changes without showing volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            MediaPlayer alarm = new MediaPlayer();
            alarm.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
            try {
                alarm.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                // prepare is synchronous, so start only runs once the sound is loaded; a source
                // that cannot be read ends in the catch below.
                alarm.prepare();
                alarm.start();
            } catch (IOException e) {
                Log.e("SeekDroid CmdHandler", "Playing the alarm failed. " + e.getMessage());
            }
        } else if (command.equals("wipephone") && settings.getSmsWipePhone() && adminActive) {
            devicePolicyManager.wipeData(0);
        } else if (command.equals("wipesd") && settings.getSmsWipeSd()) {
            File[] files = Environment.getExternalStorageDirectory().listFiles();
            if (files != null) {
                for (File file : files) {
                    delete(file);
                }
            }
        }
    }

    /**
     * Depth-first, so a directory is emptied before its own delete. listFiles gives null for plain
     * files, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
