/*
 * An immutable map point whose coordinates stay numeric for placing it, while altitude and
 * accuracy arrive already formatted for display.
 */
package com.soldarix.bluelogg.extended;

/**
 * One named GPS fix for the map: coordinates in degrees, altitude and accuracy as display strings.
 */
public class GpsPoint {

    private final String name;
    private final double longitude;
    private final double latitude;
    private final String altitude;
    private final String accuracy;

    /**
     * Longitude comes before latitude here, so callers must pass them in this order.
     */
    public GpsPoint(String name, double longitude, double latitude, String altitude, String accuracy) {
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public String getName() {
        return name;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public String getAccuracy() {
        return accuracy;
    }
}
