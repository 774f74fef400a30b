package org.calnotor.seekdroid;

import java.util.TimerTask;

/**
 * Periodically loop through and send the most recent location.
 */
@SuppressWarnings("PMD.CommentRequired")
final class LocationUpdateTask extends TimerTask {
    final Location location;
    
    LocationUpdateTask(final Location location) {
        this.location = location;
    }
    
    /**
     * TimerTask that executes periodically to check for location updates.
     * 
     * Checks for a new cached location and only sends it if it's not the
     * same as the one last sent.
     */
    @Override
    public final void run() {
        // Nothing is sent while no location is cached.
        if (location.cachedLocation != null) {
            // A cached location equal to lastLocation is skipped, so ticks without a new fix send
            // nothing.
            if (!location.cachedLocation.equals(location.lastLocation)) {
                location.handleLocation(location.cachedLocation);
                // With locateOnce set, the first new location sent ends the service. The timeout
                // timer is cancelled as well, so LocationStopTask is not scheduled again.
                if (location.locateOnce) {
                    // Only one location was wanted, so shut down completely now
                    location.locationManager.removeUpdates(location.gpsListener);
                    location.locationManager.removeUpdates(location
                            .networkListener);
                    location.periodicTimer.cancel();
                    location.periodicTimer.purge();
                    location.timeoutTimer.cancel();
                    location.timeoutTimer.purge();
                    
                    Location.releaseWakeLock(location);
                    
                    // Stop the service
                    location.stopSelf();
                }
            }
        }
    }
}
