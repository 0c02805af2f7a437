// Stand-in for the Google Maps library, which is not served here: there is no map service to set
// up, so initializing always succeeds (0 is ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
