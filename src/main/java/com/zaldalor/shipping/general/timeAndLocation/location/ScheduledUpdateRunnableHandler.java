/*
 * Runs on the thread that owns the Handler; the volatile flag lets stop() from another thread make
 * an already dequeued run return at once, while removeCallbacks drops the pending post, so the
 * cycle ends.
 */
package com.zaldalor.shipping.general.timeAndLocation.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

/**
 * One location update cycle: each run reads the newest last-known fix of the device, stores it
 * and posts itself again after the options' interval, until stop() is called.
 */
final class ScheduledUpdateRunnableHandler implements Runnable {
    private final Context context;
    private final ArlLocationProviderOptions options;
    private final Handler handler;
    private volatile boolean stopped;

    ScheduledUpdateRunnableHandler(Context context, ArlLocationProviderOptions options, Handler handler) {
        this.context = context;
        this.options = options;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (stopped)
            return;

        Location newest = null;
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Across all enabled providers the fix with the largest time wins: of fixes at 1,000
            // and 2,000 ms, the one at 2,000 is kept.
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }

        // Without any fix nothing is written, so readers keep the previous fix or the default, yet
        // the next run is still posted.
        if (newest != null)
            LocationStorage.getInstance(context).set(new ArlLocation(newest.getLatitude(), newest.getLongitude(), newest.getTime()));

        handler.postDelayed(this, options.getUpdateInterval());
    }

    void stop() {
        stopped = true;
        handler.removeCallbacks(this);
    }
}
