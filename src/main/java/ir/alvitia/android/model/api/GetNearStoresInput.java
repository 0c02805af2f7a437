/*
 * Request holding two latitude and longitude pairs, named from and to, all as doubles; the
 * constructor takes them in the order from-latitude, from-longitude, to-latitude, to-longitude.
 */
package ir.alvitia.android.model.api;

public class GetNearStoresInput {
    public double from_latitude;
    public double from_longitude;
    public double to_latitude;
    public double to_longitude;

    public GetNearStoresInput(double from_latitude, double from_longitude, double to_latitude, double to_longitude) {
        this.from_latitude = from_latitude;
        this.from_longitude = from_longitude;
        this.to_latitude = to_latitude;
        this.to_longitude = to_longitude;
    }
}
