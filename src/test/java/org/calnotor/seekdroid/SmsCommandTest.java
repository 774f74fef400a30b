/*
 * Drives SMS commands end to end under Robolectric. A hand-built SMS-DELIVER PDU goes out as an
 * ordered SMS_RECEIVED broadcast, and the app's receiver either starts the command service or lets
 * the message fall through to a low-priority receiver that plays the inbox. The command service is
 * then run until it stops itself. Results are read from Robolectric shadows: sent texts, device
 * policy, keyguard, external storage and media players. setUp fixes the SMS code at 4321 and the
 * battery at 77%, values the tests match on.
 */
package org.calnotor.seekdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

/**
 * SMS commands from the SMS_RECEIVED broadcast through SMSReceiver, CmdHandler and Location.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandTest {

    private Application app;
    private SeekDroidPrefs settings;
    /**
     * Collects only the SMS broadcasts that reach the priority-0 receiver registered in setUp, so
     * a message the app consumed never lands here.
     */
    private final List<Intent> inbox = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new SeekDroidPrefs(app);
        // Every command body starts with this code; "1111 locate" in wrongCodeOrSmsOffStaysInInbox
        // fails the match on purpose.
        settings.setSmsCode("4321");
        sms().clearLastSentTextMessageParams();
        // The location reply is expected to end with this capacity as "77%".
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority 0 places this receiver after the app's, so it only hears SMS the app let
        // through; runCommand asserts that a valid command never gets here.
        filter.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inbox.add(intent);
            }
        }, filter);
    }

    /** An SMS-DELIVER PDU (3GPP) from an international number, its text in UCS-2. */
    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading '+', since the 0x91 type-of-address byte below already marks the
        // number as international.
        String digits = sender.substring(1);
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes: 8 for "+15551234".
        out.write(digits.length());
        out.write(0x91);
        // Digits are packed two to a byte, so an odd count gets an F filler nibble to make the
        // last pair.
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written low digit first, as semi-octets are in GSM: "15" becomes 0x51,
            // so "15551234" gives 0x51 0x55 0x21 0x43.
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        out.write(0x00);
        // Data coding scheme 0x08 selects UCS-2, which is why the body below is encoded as
        // UTF-16BE.
        out.write(0x08);
        // The seven-byte service-centre timestamp; its value plays no part in any assertion.
        out.writeBytes(new byte[] {0x62, 0x21, 0x51, 0x01, 0x00, 0x00, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The user-data length is in octets, two per character, and is written as one byte: "4321
        // locate" has 11 characters and gives 22.
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }

    /** Sends the SMS as Android does; returns the command service it started, or null. */
    private Intent receiveSms(String body) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu("+15551234", body)});
        // Ordered, as for a real incoming SMS, so the app's receiver can abort it before the inbox
        // receiver sees it.
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next queued started-service intent; it is null when the receiver started
        // nothing.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the command service to its end; returns the service it started, or null. */
    private Intent runCommand(String body) throws Exception {
        Intent command = receiveSms(body);
        // A valid command must be consumed, not passed on to the inbox.
        assertTrue(inbox.isEmpty());
        // create() does not deliver the start intent, so onStartCommand is called by hand with
        // start id 1.
        CmdHandler handler = Robolectric.buildService(CmdHandler.class, command).create().get();
        handler.onStartCommand(command, 0, 1);
        // The command finishes off the main thread, so this polls until the service has stopped
        // itself.
        ServerTestBase.waitFor(() -> shadowOf(handler).isStoppedBySelf());
        return shadowOf(app).getNextStartedService();
    }

    private static ShadowSmsManager sms() {
        // The shadow records the last text sent through the default SmsManager.
        return shadowOf(SmsManager.getDefault());
    }

    private Location startLocation(Intent intent) {
        Location location = Robolectric.buildService(Location.class, intent).create().get();
        location.onStartCommand(intent, 0, 1);
        return location;
    }

    @Test
    public void locateTextsPositionBack() throws Exception {
        Intent locate = runCommand("4321 locate");
        // A locate command is expected to start the Location service rather than reply itself.
        assertEquals(Location.class.getName(), locate.getComponent().getClassName());
        Location location = startLocation(locate);

        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        // Hands this GPS fix to the location listeners registered by the Location service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ServerTestBase.waitFor(() -> sms().getLastSentTextMessageParams() != null);

        ShadowSmsManager.TextSmsParams reply = sms().getLastSentTextMessageParams();
        assertEquals("+15551234", reply.getDestinationAddress());
        // The reply is the sms_location text followed by "latitude, longitude", here "52.5,
        // 13.25".
        assertTrue(reply.getText(), reply.getText().startsWith(app.getString(R.string.sms_location) + "52.5, 13.25"));
        assertTrue(reply.getText(), reply.getText().endsWith("77%"));
        assertTrue(shadowOf(location).isStoppedBySelf());
    }

    @Test
    public void timeoutTextsNoPositionFound() throws Exception {
        // Started directly with the extras that make Location answer by SMS to this number,
        // skipping the SMS path.
        Location location = startLocation(new Intent(app, Location.class)
                .putExtra("sourceOfMsg", true).putExtra("smsPhoneNumber", "+15551234"));
        // Cancels the scheduled timeout so that only the LocationStopTask run below acts.
        location.timeoutTimer.cancel();
        Thread timeout = new Thread(new LocationStopTask(location));
        timeout.start();
        timeout.interrupt();
        // join makes the task's SMS and wake-lock release visible before the assertions.
        timeout.join();
        assertTrue(sms().getLastSentTextMessageParams().getText()
                .startsWith(app.getString(R.string.sms_location_not_found)));
        assertFalse(location.wakeLock.isHeld());
    }

    @Test
    public void wrongCodeOrSmsOffStaysInInbox() {
        assertNull(receiveSms("1111 locate"));
        assertEquals(1, inbox.size());
        // commit writes synchronously, so the receiver reads SMSEnable as false on the next SMS.
        settings.prefs.edit().putBoolean("SMSEnable", false).commit();
        // The right code is also ignored while SMS commands are off, and the message stays in the
        // inbox.
        assertNull(receiveSms("4321 locate"));
        assertEquals(2, inbox.size());
    }

    @Test
    public void lockNeedsSettingAndDeviceAdmin() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Makes DeviceAdmin an active admin so that lock and wipe calls reach the policy manager.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // SMSLock is not yet set, so this LOCK command must leave the keyguard unlocked.
        runCommand("4321 LOCK");
        assertFalse(keyguard.isKeyguardLocked());
        settings.prefs.edit().putBoolean("SMSLock", true).commit();
        runCommand("4321 LOCK");
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void wipePhoneAndWipeSdAndAlarm() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        // Both wipe commands act only with their settings on, set here before either runs.
        settings.prefs.edit().putBoolean("SMSWipePhone", true).putBoolean("SMSWipeSD", true).commit();
        runCommand("4321 wipephone");
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

        // DCIM on Robolectric's external storage, holding one file so that wipesd has something to
        // remove.
        File photos = new File(Environment.getExternalStorageDirectory(), "DCIM");
        photos.mkdirs();
        assertTrue(new File(photos, "a.jpg").createNewFile());
        runCommand("4321 wipesd");
        assertFalse(photos.exists());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts the alarm stream at volume 1, so the later check at maximum shows that the alarm
        // raised it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // ShadowMediaPlayer needs media info for a source before it will prepare it: here the
        // default alarm URI, 60000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Captures each MediaPlayer the alarm command creates, so the first can be checked for
        // playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        runCommand("4321 alarm");
        assertTrue(players.get(0).isPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
