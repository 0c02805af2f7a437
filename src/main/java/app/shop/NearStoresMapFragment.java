/*
 * Shows a full-screen Google map with a fixed center pin so the user can pick a point, and fills
 * the visible area with store markers fetched from the API. createView builds the layout through
 * buildMapLayout, which starts the MapView in the background; once the map is ready, control
 * passes to configureMap, which sets the starting camera and installs the camera-idle listener
 * that drives loadNearStores. Received stores are kept in storesByCode, which the info window
 * adapter reads by marker title. The back button reports the camera target to the
 * LocationSelectListener and saves it under the same lastLocation preference that
 * findCurrentLocation falls back to. Lifecycle callbacks forward resume, pause and destroy to the
 * MapView, and mapReady and mapResumed cover a resume that arrives before the map exists.
 */
package app.shop;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.LocationObject;
import ir.alvitia.android.model.StoreInfoObject;
import ir.alvitia.android.model.api.GetNearStoresOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;

import app.support.Log;
import theme.ThemeColors;
import logging.AppLog;
import drawables.CombinedDrawable;
import utils.AndroidUtilities;
import utils.StringResources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearStoresMapFragment extends BaseFragment {
    private MapView mapView;
    private GoogleMap googleMap;
    private ImageView myLocationButton;
    /**
     * Set on the UI thread right after the map is requested; onResume forwards to the MapView only
     * once this is true.
     */
    private boolean mapReady = false;
    /**
     * Records that onResume has run, so the map-ready callback can resume the MapView itself when
     * resume came first.
     */
    private boolean mapResumed;
    /**
     * The running pin lift or drop animation; each new touch cancels it so two animations never
     * fight over the pin's translationY.
     */
    private AnimatorSet activeAnimator;
    /**
     * When true, the next onResume on Android M or later asks for location permissions once and
     * clears the flag.
     */
    private boolean pendingPermissionRequest;
    private Context context;
    private ImageView pinImage;
    /**
     * Resting translationY of the pin; the touch animation lifts it to 10dp above this and brings
     * it back. It is not assigned here, so it keeps its default of zero.
     */
    private int pinBaseY;
    private ImageView crossImage;
    /**
     * Whether the my-location button has been faded in since it was last faded out; it keeps drag
     * events from restarting the fade on every move.
     */
    private boolean fabAlphaShown = false;
    /**
     * Region of the last store request. While the camera target stays inside its bounds, camera
     * stops send no new request. It is cleared below zoom 14 and after a failed request.
     */
    private VisibleRegion lastVisibleRegion;
    /**
     * When non-null, configureMap centers the first camera on it instead of the device location.
     */
    private LocationObject currentLocation;
    /**
     * Holds every store received so far, keyed by store_code, which is also used as the marker
     * title. Entries are added or replaced but not removed here, so each load redraws markers from
     * earlier regions too.
     */
    private Map<String, StoreInfoObject> storesByCode = new HashMap<>();


    /**
     * When true, the center pin and cross are hidden and the map is used only to browse stores.
     */
    private final boolean hidePins;
    /**
     * When non-null, this point gets an azure marker once the map is configured.
     */
    private final LocationObject initialLocation;
    private final String title ;
    LocationSelectListener listener;
    /**
     * Only stores its arguments; the map and views are built later in createView, so nothing here
     * touches the UI.
     */
    public NearStoresMapFragment(String title, LocationObject currentLocation, LocationObject initialLocation, boolean hidePins, LocationSelectListener listener) {
        this.listener = listener;
        this.currentLocation = currentLocation;
        this.initialLocation = initialLocation;
        this.title = title;
        this.hidePins = hidePins;
        swipeBackEnabled = false;
    }

    /**
     * Tries three sources in order and returns the first fix found: the map's my-location fix,
     * then the last known fix of the enabled providers, then the JSON saved under lastLocation. An
     * exception in either of the first two stages falls through to the next, and null comes back
     * only when all fail or permission is missing.
     */
    private Location findCurrentLocation() {
        Location physicalLocation;
        try {
            // Throws while googleMap is still null; the catch lets the provider stage run instead.
            physicalLocation = googleMap.getMyLocation();
            if (physicalLocation != null) return physicalLocation;
        } catch (Exception e) {
        }


        try {
            LocationManager lm = (LocationManager)ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);
            physicalLocation = null;
            // Walks providers from the last to the first. The first non-null fix wins and is saved
            // as JSON, so later calls can still center on it when no provider has a fix.
            for (int i = providers.size() - 1; i >= 0; i--) {
                // Without either location permission this shows the dialog and returns null at
                // once, so the saved preference is not tried. An empty provider list skips this
                // check and goes on to the preference.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog(false);
                    return null;
                }
                physicalLocation = lm.getLastKnownLocation(providers.get(i));
                if (physicalLocation != null) {
                    getPreferences().putString(AppPreferences.Key.lastLocation,ApplicationLoader.getGson().toJson(new LocationObject(physicalLocation.getLatitude(),physicalLocation.getLongitude())));
                    break;
                }
            }
            if (physicalLocation != null) {
                return physicalLocation;
            }
        } catch (Exception e) {

        }

        // Last resort: rebuilds a Location from the saved coordinates, with an empty provider name
        // and only latitude and longitude set.
        String lastLocation =  getPreferences().getString(AppPreferences.Key.lastLocation,null);
        if(lastLocation != null && !lastLocation.isEmpty()){
            LocationObject locationObject = ApplicationLoader.getGson().fromJson(lastLocation,LocationObject.class);
            physicalLocation = new Location("");
            physicalLocation.setLatitude(locationObject.latitude);
            physicalLocation.setLongitude(locationObject.longitude);
            return physicalLocation;
        }
        return null;
    }

    /**
     * Stacks the MapView at index 0 under the pin, the cross, the round my-location button and the
     * bottom back button, then starts creating the map asynchronously.
     */
    private void buildMapLayout(FrameLayout frameLayout) {
        // Intercepts touches only to animate. It always returns the superclass result, so map
        // gestures still reach the map.
        mapView = new MapView(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
                // On press the pin rises 10dp and the cross fades in over 200 ms, marking the
                // exact point under the pin. On release both go back. Cancelling first lets a
                // quick tap reverse a half-finished lift smoothly.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (activeAnimator != null) activeAnimator.cancel();
                    activeAnimator = new AnimatorSet();
                    activeAnimator.setDuration(200);
                    activeAnimator.playTogether(
                            ObjectAnimator.ofFloat(pinImage, "translationY", pinBaseY + -AndroidUtilities.dp(10.0f)),
                            ObjectAnimator.ofFloat(crossImage, "alpha", 1.0f)
                    );
                    activeAnimator.start();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (activeAnimator != null) activeAnimator.cancel();
                    activeAnimator = new AnimatorSet();
                    activeAnimator.setDuration(200);
                    activeAnimator.playTogether(
                            ObjectAnimator.ofFloat(pinImage, "translationY", pinBaseY),
                            ObjectAnimator.ofFloat(crossImage, "alpha", 0.0f)
                    );
                    activeAnimator.start();
                }

                // The first drag after the button was faded out brings it back to full alpha; the
                // flag stops this from repeating on every move event.
                if (motionEvent.getAction() ==  MotionEvent.ACTION_MOVE) {
                    if(!fabAlphaShown) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(200);
                        animatorSet.play(
                                ObjectAnimator.ofFloat(myLocationButton, "alpha", 1.0f)
                        );
                        animatorSet.start();
                        fabAlphaShown = true;
                    }

                }

                return super.onInterceptTouchEvent(motionEvent);
            }
        };
        frameLayout.addView(mapView, 0, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        pinImage = new ImageView(getContext());
        pinImage.setImageResource(R.drawable.map_pin);
        // With center gravity, the 21 bottom margin against a 42 tall image lifts the pin by half
        // its height. Its bottom edge, not its middle, then sits on the map center, which is the
        // camera target read by the back button.
        frameLayout.addView(pinImage, LayoutHelper.createFrame(24, 42, Gravity.CENTER, 0, 0, 0, 21.0f));


        crossImage = new ImageView(getContext());
        // Starts fully transparent; only the press animation shows it.
        crossImage.setAlpha(0.0f);
        crossImage.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor("location_markerX"), PorterDuff.Mode.MULTIPLY));
        crossImage.setImageResource(R.drawable.place_x);
        frameLayout.addView(crossImage, LayoutHelper.createFrame(14, 14, Gravity.CENTER, 0.0f, 0.0f, 0.0f, 0.0f));

        // INVISIBLE keeps the views in the layout, so the touch animations still run on them but
        // show nothing.
        if(hidePins){
            crossImage.setVisibility(View.INVISIBLE);
            pinImage.setVisibility(View.INVISIBLE);
        }


        myLocationButton = new ImageView(getContext());
        // A 56dp circular selector. Before Lollipop there is no elevation, so a shadow drawable is
        // combined behind it, and the frame below grows to 60 to leave room for that shadow.
        Drawable drawable = ThemeColors.createCircleSelectorDrawable(AndroidUtilities.dp(56), ThemeColors.getColor("profile_actionBackground"), ThemeColors.getColor("profile_actionPressedBackground"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable shadowDrawable = getContext().getResources().getDrawable(R.drawable.floating_shadow_profile).mutate();
            shadowDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
            CombinedDrawable combinedDrawable = new CombinedDrawable(shadowDrawable, drawable, 0, 0);
            combinedDrawable.setIconSize(AndroidUtilities.dp(56), AndroidUtilities.dp(56));
            drawable = combinedDrawable;
        }
        myLocationButton.setBackground(drawable);
        myLocationButton.setImageResource(R.drawable.myloc_on);
        myLocationButton.setScaleType(ImageView.ScaleType.CENTER);
        myLocationButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor("profile_actionIcon"), PorterDuff.Mode.MULTIPLY));
        // On Lollipop and later, pressing raises translationZ from 2dp to 4dp and releasing lowers
        // it back; the oval outline gives the elevation shadow a round shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[] {android.R.attr.state_pressed}, ObjectAnimator.ofFloat(myLocationButton, "translationZ", AndroidUtilities.dp(2), AndroidUtilities.dp(4)).setDuration(200));
            animator.addState(new int[] {}, ObjectAnimator.ofFloat(myLocationButton, "translationZ", AndroidUtilities.dp(4), AndroidUtilities.dp(2)).setDuration(200));
            myLocationButton.setStateListAnimator(animator);
            myLocationButton.setOutlineProvider(new ViewOutlineProvider() {
                @SuppressLint("NewApi")
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, AndroidUtilities.dp(56), AndroidUtilities.dp(56));
                }
            });
        }
        // The 72 bottom margin keeps the button clear of the back button, which takes 48 plus its
        // 4 and 4 margins at the bottom edge.
        frameLayout.addView(myLocationButton, LayoutHelper.createFrame(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 56 : 60, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 56 : 60, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 16, 72));
        // Runs a chain of checks, and any of them can stop the click with a dialog: coarse
        // permission, location mode, then GPS. Only when all pass does the map enable its location
        // layer and the camera move.
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Activity activity = getParentActivity();
                    // Only coarse permission is checked here, and a null activity skips the check
                    // altogether.
                    if (activity != null && activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog(false);
                        return;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // On KitKat and later, any mode other than high accuracy or off asks the
                        // user to switch. Mode off passes here and is caught by the GPS check
                        // below. A failure to read the setting is ignored.
                        int mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                        if (mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY && mode != Settings.Secure.LOCATION_MODE_OFF) {
                            AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getParentActivity());
                            builder.setTitle(StringResources.getString("AppName", R.string.AppName));
                            builder.setMessage("روش مکان یابی را به دقت زیاد تغییر دهید");
                            builder.setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (getParentActivity() == null) {
                                        return;
                                    }
                                    ApplicationLoader.currentActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
                            builder.setNegativeButton(StringResources.getString("Cancel", R.string.Cancel), null);
                            showDialog(builder.create());
                            return;
                        }
                    } catch (Exception e) {
                    }
                }

                if (googleMap != null) {
                    // Turning on the map's location layer lets getMyLocation in
                    // findCurrentLocation return a live fix.
                    googleMap.setMyLocationEnabled(true);
                }

                if (getParentActivity() != null) {
                    try {
                        final LocationManager lm = (LocationManager)ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
                        // A disabled GPS provider shows a dialog that offers the system location
                        // settings. Exceptions are logged, and the click then goes on to look up
                        // the location.
                        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (!enabled) {
                            AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getParentActivity());
                            builder.setTitle(StringResources.getString("AppName", R.string.AppName));
                            builder.setMessage(StringResources.getString("GpsDisabledAlert", R.string.GpsDisabledAlert));
                            builder.setPositiveButton(StringResources.getString("ConnectingToProxyEnable", R.string.ConnectingToProxyEnable), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (getParentActivity() == null) {
                                        return;
                                    }
                                    try {
                                        getParentActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            builder.setNegativeButton(StringResources.getString("Cancel", R.string.Cancel), null);
                            showDialog(builder.create());
                            return;
                        }
                    } catch (Exception e) {
                        Log.logError(e);
                    }
                }

                // On success the button fades out and the flag resets, so the next drag fades it
                // back in. The camera animates to zoom 15, one step out from the starting zoom of
                // 16.
                Location lastKnown = findCurrentLocation();
                if (lastKnown != null && googleMap != null) {

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(200);
                    animatorSet.play(ObjectAnimator.ofFloat(myLocationButton, "alpha", 0.0f));
                    animatorSet.start();

                    fabAlphaShown = false;

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnown.getLatitude(), lastKnown.getLongitude()), 15));
                }
            }
        });

        // Confirms the choice: the camera target, which is the point under the pin, is reported
        // and remembered.
        TextView backButton = ViewFactory.createStyledTextView(context, 14, Color.WHITE, false);
        backButton.setText("بازگشت");
        backButton.setGravity(Gravity.CENTER);
        backButton.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_blue_dark));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order is listener, then navigation back, then saving. If googleMap is still
                // null, the first getCameraPosition call throws and the catch swallows it, so the
                // steps after it are skipped.
                try {
                    if(listener != null)
                        listener.onLocationSelected(googleMap.getCameraPosition().target.latitude,googleMap.getCameraPosition().target.longitude);

                    ApplicationLoader.currentActivity.onBackPressed();

                    // The saved target becomes the last fallback in findCurrentLocation on later
                    // visits.
                    getPreferences().putString(AppPreferences.Key.lastLocation,ApplicationLoader.getGson().toJson(new LocationObject(googleMap.getCameraPosition().target.latitude,googleMap.getCameraPosition().target.longitude)));

                }
                catch (Exception ex){
                }
            }
        });
        // Full width and 48 tall along the bottom, inset 8 at the sides and 4 above and below.
        frameLayout.addView(backButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 48, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 8, 4, 8, 4));


        // The map is created once off the UI thread, then again on it before the map is requested
        MapView mapViewRef = mapView;
        // The UI-thread part does nothing once mapView is gone or the fragment has no activity, so
        // a view torn down during creation is left alone.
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
                        if (mapView == null || getParentActivity() == null) {
                            return;
                        }
                        try {
                            mapViewRef.onCreate(null);
                            MapsInitializer.initialize(getParentActivity());
                            // Stores the map and configures it. If onResume ran before mapReady
                            // was set, it skipped the MapView, so the resume is forwarded here.
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap gMap) {
                                    googleMap = gMap;
                                    configureMap();
                                    if(mapResumed)
                                        mapView.onResume();
                                }
                            });

                            // Set as soon as the map is requested, before the ready callback
                            // fires.
                            mapReady = true;
                        } catch (Exception e) {
                            Log.logError(e);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs once, from the map-ready callback. It turns off the built-in my-location button,
     * rotation and compass, and picks the starting target in priority order: currentLocation, then
     * the device location (only with permission), then the fixed default. The zoom is 16.
     */
    private void configureMap() {
        // Default camera target when no other location is known.
        LatLng latLng = new LatLng(32.519195,54.392208);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission it asks for fine location through
            // ApplicationLoader.currentActivity. The location layer stays off, and the camera uses
            // currentLocation or the default.
            ActivityCompat.requestPermissions(ApplicationLoader.currentActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 42523);

        } else {
            googleMap.setMyLocationEnabled(true);
            Location location = findCurrentLocation();
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        // Looks the store up by marker title. A marker with no stored entry, such as the
        // initialLocation marker with its empty title, gets null from both methods, so the map
        // shows its default window.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {

                StoreInfoObject store = storesByCode.get(marker.getTitle());
                if(store == null)
                    return null;

                // A bordered frame holding a right-aligned vertical column: the store name, then
                // its address.
                FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_coupon_rounded_border_gray));

                LinearLayout rootLayout = new LinearLayout(context);
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                rootLayout.setGravity(Gravity.RIGHT);

                frameLayout.addView(rootLayout,LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView tv = ViewFactory.createBlackTextView(context,13,false);
                tv.setText(store.name);
                rootLayout.addView(tv,LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT,16,8,16,8));

                tv = ViewFactory.createBlackTextView(context,13,false);
                tv.setText(store.address);
                rootLayout.addView(tv,LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT,16,8,16,8));

                return frameLayout;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Debug builds start at a fixed location
        if(AppLog.debug)
            currentLocation = new LocationObject(35.2179634247, 52.3455388471);

        // For example, with currentLocation null and a device fix found, the camera centers on
        // that fix. With neither, it centers on the default point.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLocation != null ? new LatLng(currentLocation.latitude, currentLocation.longitude) : latLng, 16);

        googleMap.moveCamera(cameraUpdate);

        // Sole trigger of store loading. Below zoom 14 it clears every marker, including the
        // initialLocation marker, and forgets the region so the next zoom-in loads again. A stop
        // whose target is still inside the last requested bounds is skipped. Otherwise the visible
        // corners are requested. For example, a short pan inside the previous view sends nothing,
        // and a pan past its edge sends a new request.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                if(googleMap.getCameraPosition().zoom < 14)
                {
                    AppLog.log("NearStoresMapFragment","onCameraIdle " + googleMap.getCameraPosition().zoom);
                    lastVisibleRegion = null;
                    googleMap.clear();
                    return;
                }

                VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();


                if(lastVisibleRegion != null && lastVisibleRegion.latLngBounds.contains(googleMap.getCameraPosition().target)){
                    AppLog.log("NearStoresMapFragment","onCameraIdle " + lastVisibleRegion.latLngBounds.toString() + "  " + googleMap.getCameraPosition().target.toString());
                    return;
                }

                lastVisibleRegion = visibleRegion;

                // Rotation is disabled above, so nearLeft and farRight are the south-west and
                // north-east corners of the visible box.
                loadNearStores(visibleRegion.nearLeft.latitude, visibleRegion.nearLeft.longitude, visibleRegion.farRight.latitude, visibleRegion.farRight.longitude);

            }
        });
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Returning false keeps the map's default behaviour; the built-in button is already turned
        // off.
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                return false;

            }
        });

        // Added once. A later clear() on zoom-out or on a store load removes it, and it is not
        // added again here.
        if(initialLocation != null)
            googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).position(new LatLng(initialLocation.latitude,initialLocation.longitude)).title("").snippet(""));
    }

    /**
     * Explains that location permission is missing and offers the app's system details page. Every
     * call here passes false, so the first message is the one shown. A null activity shows
     * nothing.
     */
    private void showPermissionDialog(boolean last) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getParentActivity());
        builder.setTitle(StringResources.getString("AppName", R.string.AppName));
        if (last) {
            builder.setMessage(StringResources.formatString(R.string.PermissionNoLocationPosition, StringResources.getString(R.string.AppNameFarsi)));
        } else {
            builder.setMessage(StringResources.formatString(R.string.PermissionNoLocation, StringResources.getString(R.string.AppNameFarsi)));
        }
        builder.setNegativeButton(StringResources.getString("PermissionOpenSettings", R.string.PermissionOpenSettings), new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (getParentActivity() == null) {
                    return;
                }
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                    getParentActivity().startActivity(intent);
                } catch (Exception e) {
                    Log.logError(e);
                }
            }
        });
        builder.setPositiveButton(StringResources.getString("OK", R.string.OK), null);
        showDialog(builder.create());
    }

    /**
     * Forwards resume only after the map has been created. If the map exists, permission is
     * checked on every resume; when it is missing, the dialog is shown and the method returns
     * before the pending request block.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mapView != null && mapReady) {
                mapView.onResume();
            }
        } catch (Throwable e) {
        }
        mapResumed = true;

        if (googleMap != null) {
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog(false);
                    return;
                }
                googleMap.setMyLocationEnabled(true);
            } catch (Exception e) {

            }
        }
        // The flag is cleared before asking, so the request is made at most once per setting of
        // the flag.
        if (pendingPermissionRequest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = getParentActivity();
            if(activity!=null) {
                pendingPermissionRequest = false;

                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                }
            }
        }
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        this.actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        this.actionBar.setTitle(title != null && !title.isEmpty() ? title : StringResources.getString(R.string.map));
        if (AndroidUtilities.isTablet()) {
            this.actionBar.setOccupyStatusBar(false);
        }

        this.actionBar.setAllowOverlayTitle(true);

        this.actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuListener() {
            @Override
            public void onItemClick(int id) {
                // Item id -1 closes the fragment.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        // A gray frame that buildMapLayout fills with the map and its overlays.
        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        buildMapLayout(frameLayout);

        return fragmentView;
    }

    /**
     * Receives the camera target when the user confirms with the back button.
     */
    public interface LocationSelectListener {
        void onLocationSelected(double latitude, double longitude);
    }

    /**
     * Requests stores inside the box given by two corner points. An empty or null result keeps the
     * current markers. After an error the next camera stop requests its region again.
     */
    public void loadNearStores(double latitude1, double longitude1, double latitude2, double longitude2) {
        // The two corners are passed through in the order given; the result arrives through the
        // listener callbacks below.
        getApi().getNearStores(latitude1, longitude1, latitude2, longitude2
                , new LoadListener<GetNearStoresOutput>() {
                    @Override
                    public void onDidLoad(GetNearStoresOutput output) {
                        if(output.stores == null || output.stores.size() == 0)
                            return;

                        // Clears everything and redraws all cached stores, not only this response.
                        // For example, three stores from a first region and two new ones from a
                        // second give five markers after the second load. Stores without a
                        // location stay cached but get no marker.
                        googleMap.clear();

                        for(StoreInfoObject store : output.stores)
                        {
                            // A store_code seen before replaces its older entry, so each code has
                            // one marker.
                            storesByCode.put(store.store_code,store);
                        }

                        for(StoreInfoObject store : storesByCode.values())
                        {
                            if(store.location == null)
                                continue;
                            LatLng latLng = new LatLng(store.location.latitude, store.location.longitude);

                            googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_yaar_small)).position(latLng).title(store.store_code));
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        lastVisibleRegion = null;
                    }
                });
    }


    /**
     * Before destroying the MapView, it queries the map and the enabled providers the way
     * findCurrentLocation does. Missing permission shows the dialog and ends the provider loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Location location = null;
        try {
            location = googleMap.getMyLocation();
        } catch (Exception e) {
        }

        if (location == null) {
            try {
                LocationManager lm = (LocationManager)ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = lm.getProviders(true);
                for (int i = providers.size() - 1; i >= 0; i--) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog(false);
                        break;
                    }
                    lm.getLastKnownLocation(providers.get(i));
                }
            } catch (Exception e) {

            }
        }

        if (mapView != null) {
            // Destroyed last, after the map has been queried above.
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
        }
    }
}
