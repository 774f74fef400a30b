/*
 * Started service that holds a partial wake lock so the CPU keeps running, and feeds GPS and
 * network fixes into cachedLocation. It then starts two timers: LocationUpdateTask every PERIOD
 * and LocationStopTask once after TIMEOUT, both handed this service. Its fields stay
 * package-visible as the state those tasks share. handleLocation texts a position, or that none
 * was found, to the requesting number; releaseWakeLock lets the wake lock go.
 */
package org.calnotor.seekdroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Timer;

/**
 * Finds the phone's position and texts it to the number that asked for it.
 */
public class Location extends Service {

    /** How often the newest position is checked, in milliseconds. */
    static final long PERIOD = 3000;

    /** How long a position is looked for, in milliseconds. */
    static final long TIMEOUT = 300000;

    PowerManager.WakeLock wakeLock;
    LocationManager locationManager;
    LocationListener gpsListener;
    LocationListener networkListener;
    android.location.Location cachedLocation;
    android.location.Location lastLocation;
    Timer periodicTimer;
    Timer timeoutTimer;
    boolean locateOnce;
    private String phoneNumber;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        phoneNumber = intent.getStringExtra("smsPhoneNumber");
        locateOnce = intent.getBooleanExtra("sourceOfMsg", false);

        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SeekDroid:Location");
        wakeLock.acquire();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both listeners write the same field, so whichever provider reported last wins.
        gpsListener = location -> cachedLocation = location;
        networkListener = location -> cachedLocation = location;
        // Zero minimum time and distance ask for every update the provider produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);

        periodicTimer = new Timer();
        // First run after one PERIOD, then every 3 s; TIMEOUT equals 100 periods, or 5 minutes.
        periodicTimer.schedule(new LocationUpdateTask(this), PERIOD, PERIOD);
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new LocationStopTask(this), TIMEOUT);
        // After the process is killed the system does not restart the service unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Texts the position, or that none was found when it is null.
     */
    void handleLocation(android.location.Location location) {
        lastLocation = location;
        if (location == null) {
            SMSReceiver.sendSms(this, getString(R.string.sms_location_not_found), phoneNumber);
        } else {
            // Example: latitude 52.5 and longitude 13.4 append 52.5, 13.4 to the sms_location
            // text.
            SMSReceiver.sendSms(this, getString(R.string.sms_location) + location.getLatitude()
                    + ", " + location.getLongitude(), phoneNumber);
        }
    }

    static void releaseWakeLock(Location location) {
        // The lock is null before the first start, and releasing a lock that is not held throws,
        // so both are checked; a second call then does nothing.
        if (location.wakeLock != null && location.wakeLock.isHeld()) {
            location.wakeLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
