// Stand-in for the Google Maps library, which is not served here: a plain view with a background
// colour and no tiles. It holds one GoogleMap (camera and markers only) and hands it out on the main
// thread, after the call, as the real view does. It holds no resources, so the lifecycle calls have
// nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFE5E3DF);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE5E3DF);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Works from any thread here; the real view demands the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    map = new GoogleMap(MapView.this);
                }
                callback.onMapReady(map);
            }
        });
    }
}
