/*
 * Timeout task that ends a location lookup: it stops both location listeners and the periodic
 * timer, waits, reports a null location, releases the wake lock and stops the service.
 */
package org.calnotor.seekdroid;

import java.util.TimerTask;

@SuppressWarnings("PMD.CommentRequired")
final class LocationStopTask extends TimerTask {
    final Location location;
    
    LocationStopTask(final Location location) {
        this.location = location;
    }
    
    /**
     * TimerTask for when timeout expires.
     */
    @Override
    public final void run() {
        location.locationManager.removeUpdates(location.gpsListener);
        location.locationManager.removeUpdates(location.networkListener);
        location.periodicTimer.cancel();
        location.periodicTimer.purge();
        try {
            // Blocks this timer thread for 20 seconds; an interrupt only cuts the wait short and
            // shutdown still follows.
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            // Do nothing
        }
        location.handleLocation(null);
        Location.releaseWakeLock(location);
        location.stopSelf();
    }
}
