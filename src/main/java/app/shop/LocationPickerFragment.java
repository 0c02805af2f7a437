/*
 * Shows a full-screen map where the user picks a point by moving the map under a pin fixed at the
 * centre. The OK button sends the camera target's latitude and longitude to the listener, goes
 * back, and saves that point as the last location in preferences. createView stores the context,
 * then setupMapLayout builds the overlays and starts creating the map; when getMapAsync delivers
 * the map, configureMap places the camera. Touch interception lifts the pin while dragging, and
 * the locate button checks permission, location mode and GPS before flying to the location from
 * getLastKnownLocation.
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
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.google.android.gms.maps.model.MarkerOptions;

import app.support.Log;
import theme.ThemeColors;

import drawables.CombinedDrawable;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.LocationObject;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;

import utils.AndroidUtilities;
import utils.StringResources;

import java.util.List;

/**
 * Only createView may build the layout, because setupMapLayout relies on the context it assigns
 * first.
 */
public class LocationPickerFragment extends BaseFragment {

    /**
     * May be null; OK then still navigates back and saves the point, but reports it to no one.
     */
    OnLocationPickedListener listener;

    /**
     * When non-null, configureMap centres the camera here instead of on the default or device
     * location, but keeps the zoom already chosen there (10 or 15).
     */
    private final LocationObject initialLocation;
    /**
     * When non-null, configureMap draws an azure marker at this point; it does not affect the
     * camera.
     */
    private final LocationObject markedLocation;
    /**
     * Only hides the pin and cross; the OK button and locate button stay active.
     */
    private final boolean readOnly;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Set in onResume so the map-ready callback, which may arrive later, knows to resume the map
     * view itself.
     */
    private boolean resumed;
    /**
     * Set as soon as getMapAsync is requested, not when the map arrives; onResume uses it to avoid
     * resuming a map view that has not had onCreate.
     */
    private boolean mapReady = false;
    /**
     * Assigned in createView and used for permission checks and for building the OK button.
     */
    private Context context;
    private ImageView pinView;
    /**
     * Resting translationY of the pin: touch-down animates to pinOffset minus 10dp and touch-up
     * back to pinOffset.
     */
    private int pinOffset;
    private ImageView crossView;
    /**
     * The running lift or drop animation; each new one cancels the previous so the two never
     * animate translationY at once.
     */
    private AnimatorSet pinAnimator;
    /**
     * True once the map has been dragged since the last locate; it makes the locate button fade in
     * only on the first move of a drag, and the locate action clears it.
     */
    private boolean pinMoved= false;


    private ImageView locateButton;
    /**
     * When true at onResume on API 23+, onResume clears it and asks for coarse and fine location
     * if coarse is not yet granted.
     */
    private boolean pendingPermissionRequest;


    /**
     * Only stores the arguments and turns off swipe-back; the title argument is not kept, and
     * createView sets the action bar title from a resource.
     */
    public LocationPickerFragment(String title, LocationObject initialLocation, LocationObject markedLocation, boolean readOnly, OnLocationPickedListener listener) {
        this.listener = listener;
        this.initialLocation = initialLocation;
        this.markedLocation = markedLocation;
        this.readOnly = readOnly;
        swipeBackEnabled = false;
    }

    /**
     * Returns the first location found from three sources in turn, or null: the map's my-location
     * layer, the system's enabled providers, then the JSON point saved under lastLocation.
     */
    private Location getLastKnownLocation() {
        try {
            // Throws if the map has not arrived yet; the catch sends control on to the providers.
            Location currentLocation = googleMap.getMyLocation();
            if (currentLocation != null) {
                return currentLocation;
            }
        } catch (Exception ignored) {
        }
        try {
            android.location.LocationManager lm = (android.location.LocationManager) ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);
             // Walks enabled providers from last to first and returns the first non-null fix; with
             // an empty list the loop body never runs, so no permission check happens.
             for (int i = providers.size() - 1; i >= 0; i--) {
                // If neither fine nor coarse location is granted, this shows the permission dialog
                // and returns null at once, without reading the saved preference.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    showLocationPermissionDialog(false);
                    return null;
                }
                Location currentLocation = lm.getLastKnownLocation(providers.get(i));
                if (currentLocation != null) {
                    // Each provider fix found here also overwrites the saved last location, so
                    // later calls can fall back to it.
                    getPreferences().putString(AppPreferences.Key.lastLocation, ApplicationLoader.getGson().toJson(new LocationObject(currentLocation.getLatitude(), currentLocation.getLongitude())));
                    return currentLocation;
                }
            }
        } catch (Exception ignored) {
        }
        // fall back to the last location saved in the preferences
        String lastLocationStr = getPreferences().getString(AppPreferences.Key.lastLocation, null);
        // A null or empty preference means nothing was ever saved, so null is returned.
        if (lastLocationStr != null && !lastLocationStr.isEmpty()) {

            LocationObject location = ApplicationLoader.getGson().fromJson(lastLocationStr, LocationObject.class);
            // Builds a Location with an empty provider name, carrying only latitude and longitude
            // from the saved JSON.
            Location currentLocation = new Location("");
            currentLocation.setLatitude(location.latitude);
            currentLocation.setLongitude(location.longitude);
            return currentLocation;
        }
        return null;
    }

    /**
     * Builds the map, pin, cross, locate button and OK button inside frameLayout, then starts
     * creating the map view; this.context must already be set.
     */
    private void setupMapLayout(FrameLayout frameLayout) {
        // The MapView subclass only watches gestures; it always returns the superclass result, so
        // the map still pans as usual.
        mapView = new MapView(this.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // On touch-down the pin rises 10dp above its resting offset and the cross fades in
                // over 200ms, marking the exact centre point.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (pinAnimator != null) {
                        pinAnimator.cancel();
                    }
                    pinAnimator = new AnimatorSet();
                    pinAnimator.setDuration(200);
                    pinAnimator.playTogether(
                            ObjectAnimator.ofFloat(pinView, "translationY", pinOffset + -AndroidUtilities.dp(10)),
                            ObjectAnimator.ofFloat(crossView, "alpha", 1)
                    );
                    pinAnimator.start();
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (pinAnimator != null) {
                        pinAnimator.cancel();
                    }
                    pinAnimator = new AnimatorSet();
                    pinAnimator.setDuration(200);
                    pinAnimator.playTogether(
                            ObjectAnimator.ofFloat(pinView, "translationY", pinOffset),
                            ObjectAnimator.ofFloat(crossView, "alpha", 0)
                    );
                    pinAnimator.start();
                }
                // Only the first move after a locate starts a fade-in of the locate button;
                // pinMoved stops it from restarting on every later move event.
                if (ev.getAction() == MotionEvent.ACTION_MOVE && !pinMoved) {
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(200);
                    animatorSet.play(ObjectAnimator.ofFloat(locateButton, "alpha", 1f));
                    animatorSet.start();
                    pinMoved = true;
                }
                return super.onInterceptTouchEvent(ev);
            }
        };
        // Index 0 keeps the map below every overlay added after it.
        frameLayout.addView(mapView, 0, LayoutHelper.createFrameParamsWithGravity(-1, -1, Gravity.TOP | Gravity.LEFT));
        pinView = new ImageView(this.getContext());
        pinView.setImageResource(R.drawable.map_pin);
        // A bottom margin of 21, half of the pin's height of 42, raises the centred pin so its
        // lower end, not its middle, sits over the map centre where the cross is drawn.
        frameLayout.addView(pinView, LayoutHelper.createFrameParamsWithMargins(24, 42, Gravity.CENTER, 0, 0, 0, 21));
        crossView = new ImageView(this.getContext());
        crossView.setAlpha(0f);
        // MULTIPLY tints the cross icon with the theme colour.
        crossView.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor("location_markerX"), PorterDuff.Mode.MULTIPLY));
        crossView.setImageResource(R.drawable.place_x);
        frameLayout.addView(crossView, LayoutHelper.createFrameParamsWithMargins(14, 14, Gravity.CENTER, 0, 0, 0, 0));

        // Touch animations still run on the hidden views; they only stay invisible.
        if (readOnly) {
            crossView.setVisibility(View.INVISIBLE);
            pinView.setVisibility(View.INVISIBLE);
        }

        locateButton = new ImageView(this.getContext());
        Drawable drawable = ThemeColors.createCircleSelectorDrawable(AndroidUtilities.dp(56), ThemeColors.getColor("profile_actionBackground"), ThemeColors.getColor("profile_actionPressedBackground"));
        // Before Lollipop there is no elevation, so a shadow drawable is layered under the circle,
        // and the button is given 60 instead of 56 to fit the shadow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable shadowDrawable = this.getContext().getResources().getDrawable(R.drawable.floating_shadow_profile).mutate();
            shadowDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
            CombinedDrawable combinedDrawable = new CombinedDrawable(shadowDrawable, drawable, 0, 0);
            combinedDrawable.setIconSize(AndroidUtilities.dp(56), AndroidUtilities.dp(56));
            drawable = combinedDrawable;
        }
        locateButton.setBackground(drawable);
        locateButton.setImageResource(R.drawable.myloc_on);
        locateButton.setScaleType(ImageView.ScaleType.CENTER);
        locateButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor("profile_actionIcon"), PorterDuff.Mode.MULTIPLY));
        // On Lollipop and later, pressing raises translationZ from 2dp to 4dp, and the oval
        // outline makes the shadow round.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator animator = new StateListAnimator();
            animator.addState(new int[]{android.R.attr.state_pressed}, ObjectAnimator.ofFloat(locateButton, "translationZ", AndroidUtilities.dp(2), AndroidUtilities.dp(4)).setDuration(200));
            animator.addState(new int[]{}, ObjectAnimator.ofFloat(locateButton, "translationZ", AndroidUtilities.dp(4), AndroidUtilities.dp(2)).setDuration(200));
            locateButton.setStateListAnimator(animator);
            locateButton.setOutlineProvider(new ViewOutlineProvider() {
                @SuppressLint("NewApi")
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, AndroidUtilities.dp(56), AndroidUtilities.dp(56));
                }
            });
        }
        // A bottom margin of 72 keeps the button clear of the OK button, which takes 48 plus 4 and
        // 4 of margin at the bottom.
        frameLayout.addView(locateButton, LayoutHelper.createFrameParamsWithMargins(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 56 : 60, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 56 : 60, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 16, 72));
        // The checks run in order, and each one that fails shows a dialog and stops: coarse
        // permission, location mode, then the GPS provider. Only then does the camera move.
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 23 permissions are granted at install, so this check is skipped there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Activity activity = getParentActivity();
                    if (activity != null) {
                        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            showLocationPermissionDialog(false);
                            return;
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // Any mode other than high accuracy or off asks the user to switch modes;
                        // the off mode passes here and is then caught by the GPS check below. A
                        // missing setting throws and is ignored.
                        int mode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                        if (mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY && mode != Settings.Secure.LOCATION_MODE_OFF) {
                            AlertDialog.AlertDialogBuilder dialogBuilder = new AlertDialog.AlertDialogBuilder(getParentActivity());
                            dialogBuilder.setTitle(StringResources.getString("AppName", R.string.AppName));
                            // The message and the positive button text are literal strings, not
                            // resources.
                            dialogBuilder.setMessage("\u0631\u0648\u0634 \u0645\u06a9\u0627\u0646 \u06cc\u0627\u0628\u06cc \u0631\u0627 \u0628\u0647 \u062f\u0642\u062a \u0632\u06cc\u0627\u062f \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0647\u06cc\u062f");
                            dialogBuilder.setPositiveButton("\u0628\u0627\u0634\u0647", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getParentActivity() == null) {
                                        return;
                                    }
                                    // Opens location settings through
                                    // ApplicationLoader.currentActivity, not through the parent
                                    // activity checked just above.
                                    ApplicationLoader.currentActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
                            dialogBuilder.setNegativeButton(StringResources.getString("Cancel", R.string.Cancel), null);
                            showDialog(dialogBuilder.create());
                            return;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // Turns on the map's my-location layer so getLastKnownLocation can first ask the
                // map.
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }

                if (getParentActivity() != null) {
                    try {
                        LocationManager locationManager = (LocationManager) ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
                        // A disabled GPS provider shows a dialog whose positive button opens
                        // location settings; a failure while checking is logged and the click
                        // continues.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            AlertDialog.AlertDialogBuilder dialogBuilder = new AlertDialog.AlertDialogBuilder(getParentActivity());
                            dialogBuilder.setTitle(StringResources.getString("AppName", R.string.AppName));
                            dialogBuilder.setMessage(StringResources.getString("GpsDisabledAlert", R.string.GpsDisabledAlert));
                            dialogBuilder.setPositiveButton(StringResources.getString("ConnectingToProxyEnable", R.string.ConnectingToProxyEnable), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (getParentActivity() == null) {
                                        return;
                                    }
                                    try {
                                        getParentActivity().startActivity(new android.content.Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            });
                            dialogBuilder.setNegativeButton(StringResources.getString("Cancel", R.string.Cancel), null);
                            showDialog(dialogBuilder.create());
                            return;
                        }
                    } catch (Exception e) {
                        Log.logError(e);
                    }
                }


                // With a fix and a map, the button fades out, pinMoved resets so the next drag
                // shows it again, and the camera animates to the fix at zoom 15. Otherwise nothing
                // visible happens.
                Location lastKnownLocation = getLastKnownLocation();
                if (lastKnownLocation != null && googleMap != null) {
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(200);
                    animatorSet.play(ObjectAnimator.ofFloat(locateButton, "alpha", 0f));
                    animatorSet.start();
                    pinMoved = false;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 15));
                }
            }
        });

        {
            // Uses this.context, so createView must set it before calling setupMapLayout.
            TextView okButton = ViewFactory.createStyledTextView(this.context, 14, Color.WHITE, false);
            okButton.setText(StringResources.getString(R.string.ok));
            okButton.setGravity(Gravity.CENTER);
            okButton.setBackground(this.context.getResources().getDrawable(R.drawable.shape_coupon_rounded_rectangle_blue_dark));
            // All steps share one try: if the map has not arrived, reading its camera throws and
            // the screen stays open with nothing reported. With no listener, it still goes back
            // and saves the point.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (listener != null)
                            listener.onLocationSelected(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);
                        ApplicationLoader.currentActivity.onBackPressed();
                        getPreferences().putString(AppPreferences.Key.lastLocation, ApplicationLoader.getGson().toJson(new LocationObject(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude)));
                    } catch (Exception ex) {

                    }
                }
            });
            // A full-width bar 48 high along the bottom, inset 8 at the sides and 4 above and
            // below.
            frameLayout.addView(okButton, LayoutHelper.createFrameParamsWithMargins(-1, 48, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 8, 4, 8, 4));
        }

        // onCreate(null) is first called on a background thread with errors swallowed, then again
        // on the UI thread, where errors are logged. mapViewRef lets the anonymous classes reach
        // the view.
        final MapView mapViewRef = mapView;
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
                        // Without an activity the fragment has been left, so the map is not
                        // initialized.
                        if (getParentActivity() == null)
                            return;
                        try {
                            mapViewRef.onCreate(null);
                            MapsInitializer.initialize(getParentActivity());
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap _googleMap) {
                                    // The map can arrive after onResume already ran; resumed makes
                                    // sure the view is resumed in that case.
                                    googleMap = _googleMap;
                                    configureMap();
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

    /**
     * Starts from a fixed default centre at zoom 10. With fine or coarse permission and a known
     * fix, it uses that fix at zoom 15. initialLocation then replaces only the centre: with a fix
     * the camera goes to initialLocation at 15, without one at 10.
     */
    private void configureMap() {
        double latitude = 32.519195;
        double longitude = 54.392208;
        int zoom = 10;
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission the camera stays at the default or initialLocation, and the
            // request is raised on the current activity.
            ActivityCompat.requestPermissions(ApplicationLoader.currentActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 42523);
        } else {
            googleMap.setMyLocationEnabled(true);
            Location myLocation = getLastKnownLocation();
            if (myLocation != null) {
                latitude = myLocation.getLatitude();
                longitude = myLocation.getLongitude();
                zoom = 15;
            }
        }

        CameraUpdate update;
        if (initialLocation != null) {
            update = CameraUpdateFactory.newLatLngZoom(new LatLng(initialLocation.latitude, initialLocation.longitude), zoom);
        } else {
            update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        }
        googleMap.moveCamera(update);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Returning false leaves the default my-location behaviour in place; the built-in button
        // is disabled above anyway.
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                return false;
            }
        });
        if (markedLocation != null) {
            // Empty title and snippet.
            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .position(new LatLng(markedLocation.latitude, markedLocation.longitude))
                    .title("")
                    .snippet(""));
        }
    }

    /**
     * check picks which message is shown; every call in this class passes false. Without an
     * activity no dialog is shown.
     */
    private void showLocationPermissionDialog(boolean check) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getParentActivity());
        builder.setTitle(StringResources.getString("AppName", R.string.AppName));
        if (check) {
            builder.setMessage(StringResources.formatString(R.string.PermissionNoLocationPosition, StringResources.getString(R.string.AppNameFarsi)));
        } else {
            builder.setMessage(StringResources.formatString(R.string.PermissionNoLocation, StringResources.getString(R.string.AppNameFarsi)));
        }
        // The negative button opens this app's details page in system settings, and the positive
        // button only closes the dialog.
        builder.setNegativeButton(StringResources.getString("PermissionOpenSettings", R.string.PermissionOpenSettings), new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getParentActivity() == null) {
                    return;
                }
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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

    @Override
    public void onResume() {
        super.onResume();
        // Before mapReady the map view has not had onCreate yet; the map-ready callback resumes it
        // instead, using the resumed flag set below.
        if (mapView != null && mapReady) {
            try {
                mapView.onResume();
            } catch (Throwable ex) {
                // ignore
            }
        }
        resumed = true;
        // Once the map exists, a missing permission shows the dialog and returns early, which also
        // skips the pending request below; with permission, the my-location layer is turned on
        // again.
        if (googleMap != null) {
            try {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    showLocationPermissionDialog(false);
                    return;
                }
                googleMap.setMyLocationEnabled(true);
            } catch (Exception e) {
            }
        }

        // Only API 23+ can ask at runtime; the flag is cleared only when an activity is present,
        // so it waits for a later resume otherwise.
        if (pendingPermissionRequest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Activity activity = getParentActivity();
            if (activity != null) {
                pendingPermissionRequest = false;
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                }
            }
        }
    }

    @Override
    public android.view.View createView(Context context) {
        this.context = context;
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
        Location myLocation = null;
        try {
            myLocation = googleMap.getMyLocation();
        } catch (Exception e) {
        }
        if (myLocation == null) {
            try {
                LocationManager lm = (LocationManager) ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = lm.getProviders(true);
                for (int i = providers.size() - 1; i >= 0; i--) {
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        showLocationPermissionDialog(false);
                        break;
                    }
                    lm.getLastKnownLocation(providers.get(i));
                }
            } catch (Exception ignored) {
            }
        }
        // Destroys the map view whenever it exists, even if the map never arrived.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Errors from pausing the map view are swallowed; resumed is left unchanged here.
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Receives the map camera's centre in degrees when OK is tapped.
     */
    public interface OnLocationPickedListener {
        void onLocationSelected(double latitude, double longitude);
    }
}
