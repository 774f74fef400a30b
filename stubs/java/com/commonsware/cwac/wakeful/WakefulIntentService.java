/*
 * Stand-in for the WakefulIntentService library, which no registry serves: only what SMSReceiver
 * and CmdHandler call. sendWakefulWork takes a partial wake lock and starts the service; the
 * service runs doWakefulWork off the main thread and then lets the lock go.
 */
package com.commonsware.cwac.wakeful;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public abstract class WakefulIntentService extends Service {

    private static PowerManager.WakeLock lock;

    protected abstract void doWakefulWork(Intent intent);

    public static void sendWakefulWork(Context context, Intent intent) {
        getLock(context).acquire();
        context.startService(intent);
    }

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lock == null) {
            lock = ((PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
        }
        return lock;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Every start gets its own new thread, so several intents can run at once, unlike the
        // library's class, which extends IntentService and handles one intent at a time.
        new Thread(() -> {
            try {
                doWakefulWork(intent);
            } finally {
                PowerManager.WakeLock held = getLock(this);
                if (held.isHeld()) {
                    held.release();
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
