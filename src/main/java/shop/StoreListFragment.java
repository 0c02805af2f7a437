/*
 * Shows a paged list of stores whose layout and data source depend on the mode passed to the
 * constructor. In mode 1 it lists stores from getStores, with a scan button, a nearby button and a
 * search cell above the list, and typed text replaces the list with server search results; any
 * other mode lists visitor stores from getVisitorStores and reloads them from the start on each
 * resume. After every data change updateRows rebuilds the fields storeStart, storeEnd,
 * loadingIndex and rowCount, and the inner ShopAdapter reads them to report and bind store rows
 * plus an optional loading row. Scrolling near the end fetches the next page through a server
 * cursor while hasMore is true. Scanning checks the camera permission, opens a barcode scanner and
 * looks up the scanned code, while the nearby button gets one location fix and opens a map of
 * nearby stores.
 */
package shop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import network.ApiCall;

import logging.AppLog;
import theme.ThemeColors;

import app.coupon.ProgressRetryView;
import app.coupon.StoreCardView;
import app.shop.NearStoresMapFragment;
import app.shop.StoreDetailsFragment;

import ir.marketqr.customer.R;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.barcode.BarcodeScannerFragment;
import ir.alvitia.android.helper.DialogHelper;
import ir.alvitia.android.helper.ToastUtils;
import ir.alvitia.android.helper.ViewFactory;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.LocationObject;
import ir.alvitia.android.model.MessengerOutput;
import ir.alvitia.android.model.StoreInfoObject;
import ir.alvitia.android.model.VisitorStoreObject;
import ir.alvitia.android.model.api.GetStoreInfoByQrCodeOutput;
import ir.alvitia.android.model.api.GetStoresOutput;
import ir.alvitia.android.model.api.GetVisitorStoresOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.AlertDialog;
import ir.alvitia.ui.ActionBar.BaseFragment;
import ir.alvitia.ui.Components.LayoutHelper;
import ir.alvitia.ui.Components.RecyclerListView;
import ir.alvitia.ui.cells.SearchCell;

import io.reactivex.disposables.CompositeDisposable;

import utils.AndroidUtilities;
import utils.StringResources;

import java.util.ArrayList;
import java.util.List;

public class StoreListFragment extends BaseFragment {

    /**
     * Null until createView stores it; the QR lookup dialog, toasts and the location permission
     * check read it.
     */
    Context context;
    private LinearLayoutManager layoutManager;
    // fragment views
    private ShopAdapter adapter;
    private RecyclerListView listView;
    private SearchCell searchCell;
    /**
     * True while the search cell holds text. updateRows then counts searchResults instead of
     * stores, and loadNextPage returns at once; updateRows forces it false outside mode 1.
     */
    private boolean searching;
    /**
     * True while a search request is in flight; the scroll listener and search() send no new
     * search request while it is set.
     */
    private boolean searchLoading;
    /**
     * Shared by full-list paging and search paging; while true, updateRows adds a loading row at
     * the end. Starts true so the first loadNextPage sends a request.
     */
    private boolean hasMore = true;
    /**
     * Keeps one full-list page request at a time; both the success and the error callbacks clear
     * it.
     */
    private boolean loading = false;
    private TextView scanButton;
    private TextView nearbyButton;
    private ArrayList<StoreInfoObject> stores = new ArrayList<>();
    private ArrayList<VisitorStoreObject> visitorStores = new ArrayList<>();
    /**
     * Server cursor for the next full-list page; null asks for the first page, and leaving search
     * treats a non-null value as more pages remaining.
     */
    private String nextStartId = null;
    private ArrayList<StoreInfoObject> searchResults = new ArrayList<>();
    private int rowCount;
    /**
     * storeStart and storeEnd bound the store rows as a half-open range and loadingIndex marks the
     * progress row, each -1 when absent. For example, 3 stores with hasMore true give storeStart
     * 0, storeEnd 3, loadingIndex 3 and rowCount 4.
     */
    private int storeStart, storeEnd, loadingIndex;
    /**
     * Fixed by the constructor; 1 selects the store list with scan, nearby and search, and other
     * values select the visitor-store list.
     */
    private int mode;
    /**
     * Listeners registered by checkLocationAndFetch, kept so removeLocationUpdates can unregister
     * every one of them.
     */
    private final ArrayList<LocationListener> locationListeners = new ArrayList<>();
    /**
     * Empties both lists and the cursor, then pages again from the first page; if a page load is
     * still running, loadNextPage returns without sending a request.
     */
    private void resetList() {
        visitorStores.clear();
        stores.clear();
        hasMore = true;
        nextStartId = null;
        loadNextPage();
    }

    /**
     * Only stores the mode; the first page is requested in onFragmentCreate, not here.
     */
    public StoreListFragment(int mode){
        this.mode = mode;
    }

    /**
     * After the base handling, the rows are laid out and the first page requested; loadNextPage does
     * nothing if a load is running or nothing is left.
     */
    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        updateRows();
        loadNextPage();
        return true;
    }

    /**
     * Called by the search cell on each text change.
     */
    private void onSearchTextChanged(String query)
    {
        // The old results are cleared before the new query runs so pages of different queries are
        // not mixed in one list.
        if (query.length() > 0) {
            searching = true;
            adapter.setSearchMode(true);
            searchResults.clear();
            adapter.search(query);
            listView.setFastScrollVisible(false);
            listView.setVerticalScrollBarEnabled(true);
        } else {
            searching = false;
            adapter.setSearchMode(false);
            // Search paging overwrote the shared hasMore flag, so it is restored from the full
            // list's cursor before the rows are rebuilt.
            hasMore = nextStartId != null;
            updateRows();
        }
    }
    /**
     * Holds the latest QR lookup so a new scan disposes the previous request before sending
     * another; it is also added to disposables.
     */
    ApiCall<MessengerOutput<GetStoreInfoByQrCodeOutput>> storeQueryCall;
    private void queryStoreByQr(String uid) {
        // The progress dialog stays open until the success or the error callback dismisses it.
        AlertDialog progress = new AlertDialog(context, 3);
        progress.show();

        if (storeQueryCall != null)
            storeQueryCall.dispose();

        storeQueryCall = getApi().getStoreInfoByQrCode(uid, new LoadListener<GetStoreInfoByQrCodeOutput>() {
            @Override
            public void onDidLoad(GetStoreInfoByQrCodeOutput output) {
                // The result is handled 300 ms later on the UI thread, where showResult also
                // closes the progress dialog.
                AndroidUtilities.runOnUIThread(() -> showResult(progress,output), 300);
            }

            @Override
            public void onError(Exception ex) {
                progress.dismiss();
                ToastUtils.showShortToast(context, StringResources.getString(R.string.ErrorTryAgain) );
            }

            private void showResult(AlertDialog progress, GetStoreInfoByQrCodeOutput output) {
                progress.dismiss();
                // OK with a store opens its details page, OK without a store only closes the
                // dialog, and NotExist shows a toast; other statuses show nothing more.
                if (output.status == GetStoreInfoByQrCodeOutput.StatusEnum.OK) {
                    if (output.store != null)
                        presentFragment(new StoreDetailsFragment(output.store));
                } else if (output.status == GetStoreInfoByQrCodeOutput.StatusEnum.NotExist) {
                    ToastUtils.showShortToast(context, "\u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f");
                }
            }
        });

        disposables.add(storeQueryCall);
    }
    /**
     * Rebuilds the row layout from the current lists and flags. For example, in mode 1 while
     * searching with no results yet and hasMore true, storeStart and storeEnd stay -1,
     * loadingIndex is 0 and rowCount is 1, so only the loading row shows.
     */
    private void updateRows() {
        storeStart = -1;
        storeEnd = -1;
        loadingIndex = -1;
        rowCount = 0;
        if (mode == 1){
            int cnt = stores.size();
            if (searching) cnt = searchResults.size();
            if (cnt > 0) {
                storeStart = rowCount;
                rowCount += cnt;
                storeEnd = rowCount;
            }
            if (hasMore) {
                loadingIndex = rowCount;
                rowCount += 1;
            }
        }else{
            // Modes other than 1 have no search cell, so search is switched off here.
            searching = false;
            int cnt = visitorStores.size();
            if (cnt > 0) {
                storeStart = rowCount;
                rowCount += cnt;
                storeEnd = rowCount;
            }
            if (hasMore) {
                loadingIndex = rowCount;
                rowCount += 1;
            }
        }

        // adapter is created in createView, so calls made before the view exists only update the
        // indices.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
    /**
     * Both callbacks store the returned cursor and has_continue, append the page and rebuild the
     * rows; on error the cursor and hasMore are left as they were, so the next scroll asks for the
     * same page again.
     */
    private void loadNextPage() {
        if (loading || !hasMore)
            return;
        // Paging of the full list pauses during search, which shares the hasMore flag; leaving
        // search sets it back from the full list's cursor.
        if (searching)
            return;
        loading = true;
        // Rebuilding before the request keeps the loading row present while the page loads.
        updateRows();
        if (mode == 1){
            // The full list is requested with no query text, starting from the saved cursor.
            ApiCall<MessengerOutput<GetStoresOutput>> call = getApi().getStores(nextStartId,null,0L, new LoadListener<GetStoresOutput>() {
                @Override
                public void onDidLoad(GetStoresOutput output) {
                    StoreListFragment.this.loading = false;
                    nextStartId = output.next_start_id;
                    hasMore = output.has_continue;
                    stores.addAll(output.stores);
                    updateRows();
                }

                @Override
                public void onError(Exception ex) {
                    StoreListFragment.this.loading = false;
                    updateRows();
                }
            });
            // Only a non-null call is added to disposables.
            if (call != null)
                disposables.add(call);
        }else{
            ApiCall<MessengerOutput<GetVisitorStoresOutput>> call = getApi().getVisitorStores(nextStartId,null,0L, new LoadListener<GetVisitorStoresOutput>() {
                @Override
                public void onDidLoad(GetVisitorStoresOutput output) {
                    StoreListFragment.this.loading = false;
                    nextStartId = output.next_start_id;
                    hasMore = output.has_continue;
                    visitorStores.addAll(output.stores);
                    // This success path rebuilds the rows on the UI thread, while the store path
                    // and both error paths call updateRows directly.
                    AndroidUtilities.runOnUIThread( ()-> {
                        updateRows();
                    });
                }

                @Override
                public void onError(Exception ex) {
                    StoreListFragment.this.loading = false;
                    updateRows();
                }
            });
            if (call != null)
                disposables.add(call);
        }
    }

    /**
     * On API 23 and later without the camera permission, this shows a confirm dialog whose confirm
     * action requests the permission and returns false; a grant then reaches
     * onRequestPermissionsResult with code 123, which opens the scanner. Below API 23 it always
     * returns true.
     */
    private boolean checkCameraPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ApplicationLoader.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            DialogHelper.showConfirmDialog(getParentActivity(), StringResources.getString(R.string.AskPermissionTitle),StringResources.getString(R.string.NeedCameraPermission),() -> {
                requestCameraPermission();
            });
            return false;
        } else {
            return true;
        }
    }
    private boolean checkLocationPermission()
    {
        // Fails only when both fine and coarse location are missing; it then shows the dialog that
        // links to the app's settings screen instead of requesting the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static and given the fragment explicitly. Checks run in order: a location mode that is on
     * but not high accuracy, then a disabled GPS provider, each showing a dialog and calling
     * onCancel; next missing permission; then a cached location; finally live updates from two
     * providers.
     */
    private static void checkLocationAndFetch(StoreListFragment fragment, LocationCallback callback){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int mode = Settings.Secure.getInt(ApplicationLoader.currentActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // location is on but not in high accuracy mode
                if (mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY && mode != Settings.Secure.LOCATION_MODE_OFF) {
                    AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(ApplicationLoader.currentActivity);
                    builder.setTitle(StringResources.getString("AppNameFarsi", R.string.AppNameFarsi));
                    builder.setMessage("\u0631\u0648\u0634 \u0645\u06a9\u0627\u0646 \u06cc\u0627\u0628\u06cc \u0631\u0627 \u0628\u0647 \u062f\u0642\u062a \u0632\u06cc\u0627\u062f \u062a\u063a\u06cc\u06cc\u0631 \u062f\u0647\u06cc\u062f");
                    builder.setPositiveButton("\u0628\u0627\u0634\u0647", (dialog, which) ->
                            openLocationSettings(dialog,which)
                    );
                    builder.setNegativeButton(StringResources.getString("Cancel", R.string.Cancel), null);
                    fragment.showDialog(builder.create());
                    if (callback != null) callback.onCancel();
                    return;
                }
            }
        } catch (Exception e) {
        }
        try {
            LocationManager lm = (LocationManager) ApplicationLoader.applicationContext.getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(ApplicationLoader.currentActivity);
                builder.setTitle(StringResources.getString("AppNameFarsi", R.string.AppNameFarsi));
                builder.setMessage(StringResources.getString("GpsDisabledAlert", R.string.GpsDisabledAlert));
                builder.setPositiveButton(StringResources.getString("ConnectingToProxyEnable", R.string.ConnectingToProxyEnable), (dialog, which) -> {
                    openLocationSettingsSafe(dialog, which);
                });
                builder.setNegativeButton(StringResources.getString("Cancel", R.string.Cancel), null);
                fragment.showDialog(builder.create());
                if (callback != null) callback.onCancel();
                return;
            } else {

                // With neither location permission held, the system request uses code 2, and the
                // callback gets neither onLocation nor onCancel on this path.
                if( ContextCompat.checkSelfPermission(ApplicationLoader.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(ApplicationLoader.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Activity activity = fragment.getParentActivity();
                    if (activity!= null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    }
                }else{
                    LocationManager locationManager = (LocationManager)ApplicationLoader.currentActivity.getSystemService(Context.LOCATION_SERVICE);
                    try {
                        List<String> providers = locationManager.getProviders(true);
                        // Enabled providers are tried from last to first; the first cached
                        // location found is returned at once without waiting for a fresh fix.
                        for (int i = providers.size() - 1; i >= 0; i--) {
                            Location location = locationManager.getLastKnownLocation(providers.get(i));
                            if (location != null)
                            {
                                callback.onLocation(new LocationObject(location.getLatitude(), location.getLongitude()));
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // GPS and network listeners are registered together; the first fix from
                    // either removes both, so the callback receives one location.
                    LocationListener locationListenerGps = new LocationListener() {
                        public void onLocationChanged(Location location) {
                            LocationObject loc = new LocationObject(location.getLatitude(), location.getLongitude());
                            callback.onLocation(loc);
                            fragment.removeLocationUpdates();
                        }
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }
                    };
                    fragment.locationListeners.add(locationListenerGps);
                    // Zero minimum time and distance ask for updates as soon as the provider has
                    // them; the first one removes both listeners.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);

                    LocationListener locationListenerNet = new LocationListener() {
                        public void onLocationChanged(Location location) {
                            LocationObject loc = new LocationObject(location.getLatitude(), location.getLongitude());
                            callback.onLocation(loc);
                            fragment.removeLocationUpdates();
                        }
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }
                    };
                    fragment.locationListeners.add(locationListenerNet);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNet);

                }
            }
        } catch (Exception e) {
            // An exception while setting up providers is logged, and the callback is then not
            // called.
            AppLog.logException(e);
        }
    }
    /**
     * Stops the location updates that checkLocationAndFetch started; also when the fragment is
     * destroyed before a fix arrives.
     */
    private void removeLocationUpdates() {
        // Clearing the list after removal makes a second call, as from a listener and then
        // onDestroy, unregister nothing.
        LocationManager locationManager = (LocationManager) getParentActivity().getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : locationListeners)
            locationManager.removeUpdates(listener);
        locationListeners.clear();
    }
    private static void onItemClick(View view, int position, float x, float y) {

    }

    private static void requestCameraPermission() {
        // Request code 123 is the one onRequestPermissionsResult matches to open the scanner after
        // a grant.
        ApplicationLoader.currentActivity.requestPermissions( new String[]{Manifest.permission.CAMERA}, 123);
    }
    private void onScanClick(View view)
    {
        if (!checkCameraPermission())
            return;

        openScanner();
    }
    /**
     * Opens the nearby-stores map after one location fix, behind a progress dialog.
     */
    private void onNearbyClick(Context c, View view)
    {
        if (!checkLocationPermission())
            return;

        // Either callback closes this dialog.
        AlertDialog progress = new AlertDialog(c, 3);
        progress.show();

        checkLocationAndFetch(this, new LocationCallback() {
            @Override
            public void onLocation(LocationObject loc) {
                progress.dismiss();
                // A fix can arrive after the fragment has finished, so the map is opened only
                // while it is still active.
                if (!isFinished)
                    presentFragment(new NearStoresMapFragment("\u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0647\u0627\u06cc \u0627\u0637\u0631\u0627\u0641 \u0645\u0646",loc,null,true, null));
            }

            @Override
            public void onCancel() {
                progress.dismiss();
            }
        });


    }
    /**
     * Does nothing without a current activity; unlike openLocationSettingsSafe it does not catch
     * an exception from startActivity.
     */
    private static void openLocationSettings(DialogInterface dlg, int id) {
        if (ApplicationLoader.currentActivity == null) {
            return;
        }
        ApplicationLoader.currentActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
    /**
     * The negative button opens this app's details screen in system settings through a package:
     * URI and logs any failure; the positive button only closes the dialog.
     */
    private void showPermissionDialog() {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(getParentActivity());
        builder.setTitle(StringResources.getString("AppName", R.string.AppName));
        builder.setMessage(StringResources.formatString(R.string.PermissionNoLocation, StringResources.getString(R.string.AppNameFarsi)));
        builder.setNegativeButton(StringResources.getString("PermissionOpenSettings", R.string.PermissionOpenSettings), (dialog, which) -> {
            if (getParentActivity() == null) {
                return;
            }
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName());
                intent.setData(uri);
                getParentActivity().startActivity(intent);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        });
        builder.setPositiveButton(StringResources.getString("OK", R.string.OK), null);
        showDialog(builder.create());
    }
    /**
     * Same as openLocationSettings, except that an exception from startActivity is caught and
     * ignored.
     */
    private static void openLocationSettingsSafe(DialogInterface dlg, int id) {
        if (ApplicationLoader.currentActivity == null) {
            return;
        }
        try {
            ApplicationLoader.currentActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            //dont crash
        }
    }

    /**
     * Each scanned code is passed to queryStoreByQr.
     */
    private void openScanner()
    {
        presentFragment(new BarcodeScannerFragment(
                1,
                getContext().getString(R.string.ScanShopBarcode),
                false,
                new BarcodeScannerFragment.ScanCallback() {
                    @Override
                    public void onCodeScanned(String code) {
                        queryStoreByQr(code);
                    }
                }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty result arrays are ignored before the request code is checked.
        if (grantResults == null || grantResults.length == 0)
            return;

        // Camera grants from code 123 open the scanner; other codes go to the base class.
        if (requestCode == 123) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanner();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any location updates still waiting for a fix.
        removeLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mode 0 reloads visitor stores from the first page on every resume.
        if (mode == 0)
            resetList();
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }
    @Override
    public View createView(Context context) {
        this.context = context;

        // A new view always starts out of search mode.
        searching = false;

        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setTitle(getParentActivity().getResources().getString(R.string.shopList));
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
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
        adapter = new ShopAdapter(context);

        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(ThemeColors.getColor("key_windowBackgroundGray"));
        FrameLayout view = (FrameLayout) fragmentView;

        scanButton = ViewFactory.createStyledTextView(context,14,Color.WHITE,true);
        scanButton.setText( StringResources.getString(R.string.ScanShop) );
        scanButton.setSingleLine(true);
        scanButton.setEllipsize(TextUtils.TruncateAt.END);
        scanButton.setGravity(Gravity.CENTER);
        scanButton.setPadding(AndroidUtilities.dp(25),0,AndroidUtilities.dp(25),0);
        scanButton.setBackgroundResource(R.drawable.shape_coupon_rounded_rectangle_blue_dark);
        scanButton.setOnClickListener( v-> {
            onScanClick(v);
        });

        nearbyButton = ViewFactory.createStyledTextView(context,14,context.getResources().getColor(R.color.colorPrimaryDark),true);
        nearbyButton.setText( "\u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0647\u0627\u06cc \u0627\u0637\u0631\u0627\u0641 \u0645\u0646" );
        nearbyButton.setSingleLine(true);
        nearbyButton.setEllipsize(TextUtils.TruncateAt.END);
        nearbyButton.setGravity(Gravity.CENTER);
        nearbyButton.setPadding(AndroidUtilities.dp(25),0,AndroidUtilities.dp(25),0);
        nearbyButton.setBackgroundResource(R.drawable.shape_coupon_rounded_border_blue_dark);
        nearbyButton.setOnClickListener( v-> {
            onNearbyClick(context, v);
        });


        if (mode == 1) {
            view.addView(scanButton, LayoutHelper.createFrame(-1, 40, Gravity.TOP, 16, 12, 16, 0));
            view.addView(nearbyButton, LayoutHelper.createFrame(-1, 40, Gravity.TOP, 16, 64, 16, 0));

        }
        searchCell = new SearchCell(context);
        // Each text change goes to onSearchTextChanged.
        searchCell.setDelegate((q)-> onSearchTextChanged(q));
        if (mode == 1)
            view.addView(searchCell, LayoutHelper.createFrame(-1, 48, Gravity.TOP, 16, 116, 16, 0));

        listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // 152 dp leaves room for the two 40 dp buttons placed at 12 and 64 dp and the 48 dp search
        // cell at 116 dp; 116 + 48 = 164, which the added 16 dp margin covers.
        int marginTop = (mode == 1) ? 152 : 0;
        view.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT, 0, marginTop + 16, 0, 0));
        listView.setAdapter(adapter);
        listView.setPadding(0, 0, 0, AndroidUtilities.dp(32));
        listView.setClipToPadding(false);
        listView.setOnItemClickListener((v, p, x, y) -> {
            onItemClick(v, p, x, y);
        });
        View placeholderView = ViewFactory.createPlaceholder(context, null);
        // The placeholder view is shown while the list is empty.
        listView.setEmptyView(placeholderView);
        view.addView(placeholderView, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 90));
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skips while a search request is running or before the list has child views.
                if (searchLoading || recyclerView.getChildCount() <= 0)
                    return;
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItem == RecyclerView.NO_POSITION) return;
                // Asks for more when fewer than 10 rows remain from the first visible one. For
                // example, 30 rows with row 21 first visible leave 9, so the next search page or
                // full-list page is requested; repeated calls are absorbed by searchLoading or
                // loading.
                if (hasMore && recyclerView.getAdapter() != null && (recyclerView.getAdapter().getItemCount() - firstVisibleItem) < 10){
                    if (searching)
                        adapter.refreshSearch();
                    else
                        loadNextPage();
                }
            }
        });
        return fragmentView;
    }


    /**
     * Reports rowCount and reads the fragment's lists and row indices. It also owns search paging,
     * with its own query, cursor and a CompositeDisposable for search requests, so a new query can
     * cancel older searches without touching the fragment's other requests.
     */
    class ShopAdapter extends RecyclerListView.SelectionAdapter {
        private CompositeDisposable disposables = new CompositeDisposable();
        private final Context context;

        /**
         * Cursor for the next search page; null asks for the first page.
         */
        private String nextSearchStartId = null;
        /**
         * Last trimmed query sent; refreshSearch sends it again to fetch the next page.
         */
        private String query = null;

        public ShopAdapter(Context context) {
            this.context = context;
        }

        private boolean searchMode;
        /**
         * Does nothing when the mode is unchanged, so no redundant refresh is triggered.
         */
        public void setSearchMode(boolean s) {
            if (searchMode == s) return;
            searchMode = s;
            notifyDataSetChanged();
        }
        private void appendSearchResults(ArrayList<StoreInfoObject> list){
            // Results that arrive after search mode has ended are dropped.
            if (!searchMode) return;
            searchResults.addAll(list);
            updateRows();
        }
        private void postSearchResults(ArrayList<StoreInfoObject> list){
            AndroidUtilities.runOnUIThread( ()-> {
                appendSearchResults(list);
            });
        }


        @Override
        public int getItemCount() {
            return rowCount;
        }

        /**
         * With the same query, search() fetches the next page only while hasMore is true and no
         * search request is running.
         */
        public void refreshSearch() {
            search(query);
        }
        /**
         * Queries under three characters are ignored, checked before trimming. A different query,
         * or null, disposes pending search requests and replaces their container; null also clears
         * the results and the cursor. For example, "shoe" sent again while loading returns at
         * once, while "shoes" cancels it and starts from a null cursor.
         */
        public void search(String s)
        {
            if (s!=null && s.length() < 3) return;
            try {
                if (disposables != null && (s==null || !s.equals(query))){
                    disposables.dispose();
                    disposables = new CompositeDisposable();
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
            if (s == null){
                searchResults.clear();
                query = null;
                hasMore = true;
                nextSearchStartId = null;
                notifyDataSetChanged();
                return;
            }
            s = s.trim();
            // A new query restarts paging from the first page.
            if (!s.equals(query)) {
                hasMore = true;
                nextSearchStartId = null;
            }
            if (s.equals(query) && (!hasMore || searchLoading))
                return;
            query = s;
            searchLoading = true;
            updateRows();
            // Search requests are sent only in mode 1.
            if (mode == 1) {
                // Each search page asks for 50 stores from nextSearchStartId, which a new query
                // resets.
                ApiCall<MessengerOutput<GetStoresOutput>> call = getApi().getStores(nextSearchStartId, s, 50L, new LoadListener<GetStoresOutput>() {
                    @Override
                    public void onDidLoad(GetStoresOutput loadItems) {
                        StoreListFragment.this.searchLoading = false;
                        postSearchResults(loadItems.stores);
                        hasMore = loadItems.has_continue;
                        nextSearchStartId = loadItems.next_start_id;
                    }

                    @Override
                    public void onError(Exception ex) {
                        StoreListFragment.this.searchLoading = false;
                        updateRows();
                    }
                });
                if (call != null) disposables.add(call);
            }
        }


        @Override
        public int getItemViewType(int position) {
            // Type 0 is a store card and type 1 the loading row; any other position gets -1. In
            // mode 1 positions are checked against the size of the list in view, in mode 0 against
            // storeStart and storeEnd. For example, mode 1 with 20 stores and hasMore true gives
            // type 0 for positions 0 to 19 and type 1 for position 20, the loadingIndex.
            if ((mode == 1) && position >= 0 && ((position < stores.size() && !searchMode) || (position < searchResults.size() && searchMode)) ||
                    (mode == 0) && ((position >= storeStart) & (position < storeEnd))) {
                return 0;
            } else if (position == loadingIndex) {
                return 1;
            }
            return -1;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isItemEnabled(holder.getAdapterPosition());
        }

        /**
         * Every row reports as enabled.
         */
        public boolean isItemEnabled(int position){
            return true;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only store cards are bound. The position is used directly as a list index, which
            // works because updateRows always puts the first store row at 0.
            switch (holder.getItemViewType()) {
                case 0:
                    StoreCardView cell = (StoreCardView) holder.itemView;
                    if (mode==1) {
                        if (searchMode)
                            cell.setItem(searchResults.get(position));
                        else
                            cell.setItem(stores.get(position));
                    }else{
                        cell.setItem(visitorStores.get(position));
                    }
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows of type -1 fall back to a plain View, so every position gets a holder; all rows
            // get 16 dp side margins and 4 dp vertical margins.
            View view = new View(context);
            switch (viewType) {
                case 0:
                    view = new StoreCardView(context, mode);
                    break;
                case 1:
                    view = new ProgressRetryView(context);
                    break;
            }
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.setMargins(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
            view.setLayoutParams(params);
            return new RecyclerListView.RecyclerViewHolder(view);
        }
    }

    /**
     * onLocation gets one fix; onCancel is called when a settings dialog is shown instead of
     * fetching.
     */
    public interface LocationCallback {
        void onLocation(LocationObject clientLocation);
        void onCancel();
    }
}
