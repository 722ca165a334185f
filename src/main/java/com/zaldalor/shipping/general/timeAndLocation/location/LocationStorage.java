/*
 * Writes each fix as three longs into one private preferences file and rebuilds an ArlLocation
 * from them on read; getInstance makes a new object per call, but every one opens the same named
 * file, so one instance reads what another wrote.
 */
package com.zaldalor.shipping.general.timeAndLocation.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the newest location in SharedPreferences, so it outlives the service instance that
 * stored it.
 */
public final class LocationStorage {
    private static final String PREFERENCES_NAME = LocationStorage.class.getName();
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_TIME = "time";
    /**
     * Returned until the first fix is stored.
     */
    public static final ArlLocation DEFAULT_LOCATION = new ArlLocation(0, 0, 0);

    private final SharedPreferences preferences;

    private LocationStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static LocationStorage getInstance(Context context) {
        return new LocationStorage(context);
    }

    public void set(ArlLocation location) {
        // Doubles go in as their raw bit patterns because SharedPreferences stores no doubles and
        // floats would lose precision; apply updates the in-memory values at once and writes to
        // disk later.
        preferences.edit()
                .putLong(KEY_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()))
                .putLong(KEY_TIME, location.getTime())
                .apply();
    }

    public ArlLocation getOrDefault() {
        // The time key alone shows whether a fix was ever stored, since set writes all three keys
        // in one edit.
        if (!preferences.contains(KEY_TIME))
            return DEFAULT_LOCATION;

        return new ArlLocation(
                Double.longBitsToDouble(preferences.getLong(KEY_LATITUDE, 0)),
                Double.longBitsToDouble(preferences.getLong(KEY_LONGITUDE, 0)),
                preferences.getLong(KEY_TIME, 0));
    }
}
