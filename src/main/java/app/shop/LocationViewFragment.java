/*
 * Shows a read-only map centred on one location with a default marker there. Map setup matches the
 * picker: onCreate off the UI thread, then onCreate, MapsInitializer and getMapAsync on it.
 * configureMap places the camera and marker once the map arrives, while resumed and mapReady line
 * the map view's lifecycle up with that late arrival.
 */
package app.shop;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.support.Log;
import theme.ThemeColors;

import ir.marketqr.customer.R;
import ir.alvitia.android.model.LocationObject;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;

import utils.AndroidUtilities;
import utils.StringResources;

public class LocationViewFragment extends BaseFragment {


    /**
     * When null, the map shows a fixed default centre at zoom 10 and still places the marker
     * there; otherwise zoom is 15.
     */
    private final LocationObject location;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * True between onResume and onPause, so the map-ready callback resumes the view only while the
     * fragment is visible.
     */
    private boolean resumed;
    /**
     * Set once getMapAsync is requested, so onResume does not resume a view that has not had
     * onCreate.
     */
    private boolean mapReady = false;

    public LocationViewFragment(LocationObject location) {
        this.location = location;
    }


    private void setupMapLayout(FrameLayout frameLayout) {
        mapView = new MapView(this.getContext());
        frameLayout.addView(mapView, 0, LayoutHelper.createFrameParamsWithGravity(-1, -1, Gravity.TOP | Gravity.LEFT));

        final MapView mapViewRef = mapView;
        // The first onCreate runs on a background thread with errors ignored; the UI-thread pass
        // repeats it, then initializes maps and asks for the map, logging failures.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mapViewRef.onCreate(null);
                } catch (Exception e) {

                }
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView == null)
                            return;
                        // Skips setup when the fragment has no activity by the time this runs.
                        if (getParentActivity() == null)
                            return;
                        try {
                            mapViewRef.onCreate(null);
                            MapsInitializer.initialize(getParentActivity());
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap _googleMap) {
                                    googleMap = _googleMap;
                                    configureMap();
                                    // If onResume came first, the view is resumed here.
                                    if (resumed) {
                                        mapView.onResume();
                                    }
                                }
                            });
                            mapReady = true;
                        } catch (Exception e) {
                            Log.logError(e);
                        }
                    }
                });
            }
        }).start();


    }

    private void configureMap() {
        // Default centre and zoom 10, used only when location is null.
        LatLng locationNow = new LatLng(32.519195, 54.392208);
        int zoom = 10;
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        if (location != null) {
            locationNow = new LatLng(location.latitude, location.longitude);
            zoom = 15;
        }
        CameraUpdate update;
        update = CameraUpdateFactory.newLatLngZoom(locationNow, zoom);
        googleMap.moveCamera(update);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // The marker is always added, even at the default centre.
        googleMap.addMarker(new MarkerOptions()
                .position(locationNow)
                .title("")
                .snippet(""));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null && mapReady) {
            try {
                mapView.onResume();
            } catch (Throwable ex) {
                // ignore
            }
        }
        resumed = true;
    }

    @Override
    public android.view.View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(StringResources.getString(R.string.map));
        if (AndroidUtilities.isTablet()) {
            this.actionBar.setOccupyStatusBar(false);
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        this.fragmentView = new FrameLayout(context);
        this.fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        setupMapLayout((FrameLayout) fragmentView);
        return this.fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so a map that arrives while paused is not resumed by the callback.
        resumed = false;
        if (mapView != null) {
            mapView.onPause();
        }
    }
}
