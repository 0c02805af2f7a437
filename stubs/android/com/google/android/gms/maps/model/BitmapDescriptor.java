// Stand-in for the Google Maps library, which is not served here: a marker icon; nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
