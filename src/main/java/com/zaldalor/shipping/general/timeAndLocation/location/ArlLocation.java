package com.zaldalor.shipping.general.timeAndLocation.location;

/**
 * One location fix: latitude and longitude in degrees, and the fix's time in milliseconds since
 * the epoch.
 */
public final class ArlLocation {
    private final double latitude;
    private final double longitude;
    private final long time;

    public ArlLocation(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }
}
