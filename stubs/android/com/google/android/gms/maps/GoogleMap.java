// Stand-in for the Google Maps library, which is not served here. The map keeps its camera and
// markers and draws nothing. A camera move takes effect at once; the idle callback follows on the
// main thread, as the real map reports it after the move is drawn. The visible region is worked out
// from the camera and the view's size in web-mercator terms: the world is 256 * 2^zoom dp wide.
// There is no location service behind it, so getMyLocation has no fix to give.
// getMarkers and clickMarker are not in the real library: they let tests see and tap markers.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraIdleListener onCameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // Only the plain map type exists here.
    public void setMapType(int mapType) {
    }

    // There is no my-location layer to show.
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * Always null here; the real map throws IllegalStateException when the my-location layer is
     * off.
     */
    public Location getMyLocation() {
        return null;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    // The built-in my-location button is not drawn, so this listener is never called.
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    // Removes every marker and the open info window.
    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    // Until the view is laid out its size is taken as the screen's.
    public Projection getProjection() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double worldSize = 256 * Math.pow(2, camera.zoom) * metrics.density;
        double halfLongitude = width / 2.0 * 360.0 / worldSize;
        double halfMercator = height / 2.0 * 2 * Math.PI / worldSize;
        double mercator = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.latitude) / 2));
        double south = Math.toDegrees(Math.atan(Math.sinh(mercator - halfMercator)));
        double north = Math.toDegrees(Math.atan(Math.sinh(mercator + halfMercator)));
        LatLng nearLeft = new LatLng(south, camera.target.longitude - halfLongitude);
        LatLng farRight = new LatLng(north, camera.target.longitude + halfLongitude);
        return new Projection(new VisibleRegion(nearLeft, farRight, new LatLngBounds(nearLeft, farRight)));
    }

    // Not in the real library: the markers now on the map, in the order they were added.
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    // Not in the real library: what a tap on a marker does on a map with no marker-click listener.
    // The adapter's info window opens in the middle of the view and the camera centres on it.
    public void clickMarker(Marker marker) {
        hideInfoWindow();
        // A null adapter throws here, and a null window opens nothing; the real map then tries
        // getInfoContents and its default window.
        infoWindow = infoWindowAdapter.getInfoWindow(marker);
        if (infoWindow != null) {
            view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        animateCamera(new CameraUpdate(new CameraPosition(marker.getPosition(), camera.zoom)));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }
}
