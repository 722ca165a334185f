/*
 * Reads both options once from the Intent, using defaults for missing extras, and never changes
 * them afterwards; equals and hashCode cover both values, so two runs started with the same
 * interval and flag compare equal.
 */
package com.zaldalor.shipping.general.timeAndLocation.location;

import android.content.Intent;

/**
 * The options of a location provider run, read from the extras of the Intent that started the
 * service.
 */
public final class ArlLocationProviderOptions {
    /**
     * The keys carry this class's full name as a prefix, which keeps them apart from other extras
     * in the same Intent.
     */
    public static final String EXTRA_UPDATE_INTERVAL = ArlLocationProviderOptions.class.getName() + ".UPDATE_INTERVAL";
    public static final String EXTRA_START_FOREGROUND = ArlLocationProviderOptions.class.getName() + ".START_FOREGROUND";
    public static final long DEFAULT_UPDATE_INTERVAL = 10_000;

    private final long updateInterval;
    private final boolean startForeground;

    public ArlLocationProviderOptions(Intent intent) {
        // A start that never set the interval reads a fix every 10,000 ms, that is every ten
        // seconds.
        updateInterval = intent.getLongExtra(EXTRA_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
        startForeground = intent.getBooleanExtra(EXTRA_START_FOREGROUND, false);
    }

    /**
     * Milliseconds between two location reads.
     */
    public long getUpdateInterval() {
        return updateInterval;
    }

    public boolean doStartForeground() {
        return startForeground;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArlLocationProviderOptions))
            return false;
        ArlLocationProviderOptions other = (ArlLocationProviderOptions) o;
        return updateInterval == other.updateInterval && startForeground == other.startForeground;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(updateInterval) * 31 + Boolean.hashCode(startForeground);
    }
}
