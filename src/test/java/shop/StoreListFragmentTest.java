/*
 * Exercises the customer's store list, reached from the home's shop row: search and paging, a
 * store's details and a card's location icon each opening a map pinned at 35.7035, 51.4045,
 * scanning a store's QR code, and the near-stores map showing the stores inside its visible box,
 * including how device location fixes open it. storeList() is the way in for every test;
 * shownMap() pulls the GoogleMap from the first shown MapView. addStores() signs in as a visitor
 * and adds stores through AppRepository, so it has to run before storeList() opens the customer's
 * list.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.CUSTOMER;
import static testing.Screens.customerHome;
import static testing.Screens.find;
import static testing.Screens.load;
import static testing.Screens.root;
import static testing.Screens.rowWith;
import static testing.Screens.scan;
import static testing.Screens.shown;
import static testing.Screens.shownViews;
import static testing.Screens.tap;
import static testing.Screens.tapRow;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import app.repository.AppRepository;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.model.api.AddStoreInput;
import ir.alvitia.android.model.api.AddStoreOutput;
import ir.alvitia.ui.cells.SearchCell;
import ir.marketqr.customer.R;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stub.StubServer;
import testing.Backend;

// a phone's height, as the store list sits under two buttons and the search cell
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class StoreListFragmentTest {

    /**
     * Opens the customer's home, taps the row carrying the shop string, and waits for the seeded
     * store سوپرمارکت امید before returning, so every caller starts on a list that has loaded.
     */
    private static View storeList() throws Exception {
        MainActivity activity = customerHome(CUSTOMER);
        // the home's shop row
        tapRow(root(activity), activity.getString(R.string.shop));
        shown(root(activity), "سوپرمارکت امید");
        return root(activity);
    }

    /** The map of the shown map view (the stand-in hands out the same map each time). */
    private static GoogleMap shownMap(View root) {
        // getMapAsync answers through a callback, so the map is caught in an AtomicReference and
        // awaited rather than returned directly.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        Backend.await(() -> !shownViews(root, MapView.class).isEmpty());
        shownViews(root, MapView.class).get(0).getMapAsync(map::set);
        Backend.await(() -> map.get() != null);
        return map.get();
    }

    /** Stores a visitor adds after the seed's four, all in Tehran: the full list takes two pages. */
    private static void addStores(int count) throws Exception {
        StubServer server = Backend.start("visitor");
        Backend.signIn("989123333333");
        for (int i = 1; i <= count; i++) {
            AddStoreInput input = AddStoreInput.generate();
            // Codes run from 8800001 up to 8800000 + count; with 21 stores that is 8800001 to
            // 8800021.
            input.store_code = String.valueOf(8800000 + i);
            // Names end in the store's number, فروشگاه 1 to فروشگاه 21, which the search and
            // paging checks look for.
            input.store_name = "فروشگاه " + i;
            // Every address contains آزادی, the word the search test types first, so that query
            // matches the added stores.
            input.address = "تهران، خیابان آزادی، پلاک " + i;
            input.main_image = "http://127.0.0.1:" + server.port() + "/files/seed/s9.png";
            input.business_license = null;
            input.store_employees = null;
            AddStoreOutput output = load(l -> AppRepository.getInstance().addStore(input, l));
            assertEquals(AddStoreOutput.Status.OK, output.status);
        }
    }

    @Test
    public void listsStoresAndSearchesThem() throws Exception {
        // 21 added plus the four seeded stores make 25, which needs one more page after the first
        // 20.
        addStores(21);
        View root = storeList();
        shown(root, "هایپرمارکت سبز");
        EditText search = shownViews(shownViews(root, SearchCell.class).get(0), EditText.class).get(0);

        // a new query starts from its own first page, not where an unfinished one stopped
        search.setText("آزادی");
        // Both conditions are awaited together: an added store appears and the seeded one drops
        // out of the results.
        Backend.await(() -> Backend.findText(root, "فروشگاه 1") != null && Backend.findText(root, "سوپرمارکت امید") == null);
        // تهران is in every added address and the seeded store shows again under it, giving a
        // query with wider results.
        search.setText("تهران");
        shown(root, "سوپرمارکت امید");

        search.setText("هایپر");
        Backend.await(() -> Backend.findText(root, "هایپرمارکت سبز") != null && Backend.findText(root, "سوپرمارکت امید") == null);

        // Clearing the query brings back the full list, seeded stores included.
        search.setText("");
        shown(root, "سوپرمارکت امید");
        shown(root, "هایپرمارکت سبز");
        // the full list pages on past its first 20 stores
        RecyclerView list = shownViews(root, RecyclerView.class).get(0);
        // Position 19 is the last of the first page; the count then reaching 25 shows the five
        // remaining stores arrived as a second page.
        list.scrollToPosition(19);
        Backend.await(() -> list.getAdapter().getItemCount() == 25);
        // Scrolls to the last of the 25 positions before فروشگاه 21 is looked for.
        list.scrollToPosition(24);
        shown(root, "فروشگاه 21");
    }

    @Test
    public void aStoresDetailsShowItsLocationOnAMap() throws Exception {
        View root = storeList();
        tap(root, "هایپرمارکت سبز");
        // This address belongs to هایپرمارکت سبز; the QR test reaches the same store and checks
        // the same text.
        shown(root, "تهران، خیابان ونک، پلاک ۳۰");
        root.findViewById(R.id.imageViewMap).performClick();
        GoogleMap map = shownMap(root);
        Backend.await(() -> map.getMarkers().size() == 1);
        LatLng pin = map.getMarkers().get(0).getPosition();
        // The pin must sit exactly on the store's coordinates, 35.7035 and 51.4045, within 1e-9.
        assertEquals(35.7035, pin.latitude, 1e-9);
        assertEquals(51.4045, pin.longitude, 1e-9);
        // The camera must be centred on the pin, checked here by its latitude.
        assertEquals(pin.latitude, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void aStoreCardsLocationIconShowsItOnAMap() throws Exception {
        View root = storeList();
        // The location icon is taken as the first ImageView in that store's row that has a click
        // listener.
        ImageView icon = find(rowWith(root, "هایپرمارکت سبز"), ImageView.class, View::hasOnClickListeners);
        assertNotNull(icon);
        icon.performClick();
        GoogleMap map = shownMap(root);
        Backend.await(() -> map.getMarkers().size() == 1);
        assertEquals(35.7035, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(51.4045, map.getMarkers().get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void scanningAStoresQrOpensItsDetails() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Camera permission is granted before the list opens, so the scan can start without
        // asking.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        View root = storeList();
        tap(root, root.getContext().getString(R.string.ScanShop));
        // QR-0002 must resolve to هایپرمارکت سبز, whose address the details then show.
        scan(root, "QR-0002");
        shown(root, "تهران، خیابان ونک، پلاک ۳۰");
        // Once the details show, no barcode view may remain on screen.
        assertEquals(0, shownViews(root, DecoratedBarcodeView.class).size());
    }

    @Test
    public void nearStoresShowTheStoresInTheMapsBox() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.7000);
        here.setLongitude(51.4000);
        // The last known GPS fix, 35.7000 and 51.4000, is already cached when the list opens, so
        // the map can open from it.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        View root = storeList();
        // The tap on this label opens the map that the rest of the test reads.
        tap(root, "\u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0647\u0627\u06cc \u0627\u0637\u0631\u0627\u0641 \u0645\u0646");
        GoogleMap map = shownMap(root);

        // at zoom 16 over the first store, the box holds it alone
        Backend.await(() -> map.getMarkers().size() == 1);
        // Marker titles carry store codes, and the only store in that first box is 1111111.
        assertEquals("1111111", map.getMarkers().get(0).getTitle());

        // moved out of that box and zoomed out, the box holds the four seeded stores of Tehran
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.7010, 51.4050), 14));
        Backend.await(() -> map.getMarkers().size() >= 4);
        for (Marker marker : map.getMarkers()) {
            // Clicking the marker titled 2222222 opens that store's details, which must show
            // هایپرمارکت سبز.
            if (marker.getTitle().equals("2222222")) {
                map.clickMarker(marker);
            }
        }
        shown(root, "هایپرمارکت سبز");
    }

    @Test
    public void theFirstFixOpensTheNearStoresOnceAndStopsBothProviders() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both providers are enabled and no last fix is set, so the screen has to wait for a live
        // update.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        View root = storeList();
        tap(root, "\u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0647\u0627\u06cc \u0627\u0637\u0631\u0627\u0641 \u0645\u0646");

        // no fix is cached: GPS answers first, the map opens and neither provider is asked any more
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location here = new Location(provider);
            here.setLatitude(35.7000);
            here.setLongitude(51.4000);
            // simulateLocation delivers the fix only to the listeners still registered at that
            // moment.
            shadowOf(locations).simulateLocation(here);
            // shownMap only waits for a map to be present; on the second pass it finds the one the
            // GPS fix opened.
            shownMap(root);
            // Zero listeners after the first fix means that fix unregistered both the GPS and the
            // network requests.
            assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
        }
        // one map: back shows the list
        ApplicationLoader.currentActivity.onBackPressed();
        // A single back press returns to the list with no MapView left, so the network fix did not
        // open a second map.
        shown(root, "سوپرمارکت امید");
        assertEquals(0, shownViews(root, MapView.class).size());
    }
}
