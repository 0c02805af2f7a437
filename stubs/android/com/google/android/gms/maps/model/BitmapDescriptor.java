// Stand-in for the Google Maps library, which is not served here: a marker icon, kept only as what
// it was made from (a drawable resource id or a default-marker hue); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
