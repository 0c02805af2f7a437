// Stand-in for the Google Maps library, which is not served here: told when a MapView's map can be
// used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
