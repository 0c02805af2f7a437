/*
 * Holds a map coordinate as latitude and longitude doubles, which the constructor sets.
 */
package ir.alvitia.android.model;

/**
 * A point on the map.
 */
public class LocationObject {
    public double latitude;
    public double longitude;

    public LocationObject(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
