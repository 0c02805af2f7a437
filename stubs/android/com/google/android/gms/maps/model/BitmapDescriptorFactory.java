// Stand-in for the Google Maps library, which is not served here: makes marker icons, which draw
// nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_AZURE = 210.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
