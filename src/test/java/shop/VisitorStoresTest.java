/*
 * Drives the visitor's screens in MainActivity end to end against the test backend: the home
 * header, the list of the visitor's stores and its reload, the add-store form with scanning,
 * pickers, map and images, prefill from an existing code, failure of the province and city lists,
 * editing, deleting and logging out. Each test starts from startAtHome, which opens the visitor
 * home and keeps the server handle. The helpers go around the UI: addThroughApi and editThroughApi
 * change stores through AppRepository, myStore reads them back the same way to check what a screen
 * saved, and card finds the list card showing a text.
 */
package shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.VISITOR;
import static testing.Screens.dialog;
import static testing.Screens.field;
import static testing.Screens.find;
import static testing.Screens.load;
import static testing.Screens.pass;
import static testing.Screens.root;
import static testing.Screens.scan;
import static testing.Screens.shown;
import static testing.Screens.start;
import static testing.Screens.tap;
import static testing.Screens.touch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.coupon.StoreCardView;
import app.login.PhoneLoginFragment;
import app.repository.AppRepository;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.VisitorStoreObject;
import ir.alvitia.android.model.api.AddStoreInput;
import ir.alvitia.android.model.api.AddStoreOutput;
import ir.alvitia.android.model.api.GetVisitorStoresOutput;
import ir.alvitia.android.model.api.VisitorEditStoreInput;
import ir.alvitia.android.model.api.VisitorEditStoreOutput;
import ir.alvitia.ui.ActionBar.ActionBar;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.marketqr.customer.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StubServer;
import testing.Backend;
import utils.AndroidUtilities;

/**
 * The visitor's jobs, each from the visitor's home: my stores, add, prefill, edit and delete a store, log out.
 * Native graphics, so the form can show the picked picture from its file; a 2x screen, so sizes in dp and in
 * pixels differ.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class VisitorStoresTest {

    /**
     * Used for the port in image URLs, stopped and later reinstated in the failure test, and asked
     * in logOut whether a device is still registered for a token.
     */
    private StubServer server;
    private MainActivity activity;

    @Before
    public void startAtHome() throws Exception {
        activity = start("visitor", VISITOR);
        server = Backend.start("visitor");
    }

    @Test
    public void theHomeHeaderLogoIs16dpWide() {
        // Lets 100 ms pass on the root first, so the width read below comes from a laid-out
        // header.
        pass(root(activity), Duration.ofMillis(100));
        // Picks the logo by its place rather than an id: the first ImageView whose parent's parent
        // is the ActionBar.
        ImageView logo = find(root(activity), ImageView.class, v -> ((View) v.getParent()).getParent() instanceof ActionBar);
        // On this 2x screen dp(16) comes to 32 pixels, so a logo sized as 16 raw pixels would fail
        // here.
        assertEquals(AndroidUtilities.dp(16), logo.getWidth());
    }

    @Test
    public void myStoresAreReloadedOnReturn() {
        String code = addThroughApi("address one");
        tap(root(activity), "لیست فروشگاه ها");
        Backend.await(() -> Backend.findText(root(activity), "address one") != null);
        // The card showing the address must also show the name the server reports for that code,
        // which ties the card to the right store.
        assertNotNull(Backend.findText(card("address one"), myStore(code).store_name));

        // the card opens the store's form; meanwhile the store changes, and going back shows it changed
        tap(root(activity), "address one");
        // The address field holding the stored address shows the form has loaded this store, not
        // merely opened.
        Backend.await(() -> field(root(activity), "آدرس *") != null && "address one".equals(field(root(activity), "آدرس *").getText().toString()));
        // The store changes on the server while its form is open; only a reload on return can
        // bring the new address into the list.
        editThroughApi(code, "address two");
        activity.onBackPressed();
        Backend.await(() -> card("address two") != null);
        // The old card must be gone, so the list is replaced rather than added to.
        assertNull(card("address one"));
    }

    @Test
    public void addStoreFromTheForm() throws Exception {
        tap(root(activity), "افزودن فروشگاه");
        Backend.await(() -> field(root(activity), "کد فروشگاه *") != null);

        // an empty form is refused at its first field
        tap(root(activity), "ثبت اطلاعات");
        // Validation stops at the first empty field, the store code, and reports it in a toast.
        assertEquals("کد فروشگاه خالی است", ShadowToast.getTextOfLatestToast());

        // the store code comes from a QR sticker, scanned once the camera is allowed
        activity.findViewById(R.id.imageViewScan).performClick();
        // The scan icon first shows a dialog; confirming it leads to the camera permission request
        // checked next.
        tap(dialog(), "تایید");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The test grants the permission and then calls the activity's result callback itself,
        // since the request gets no answer on its own here.
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Backend.await(() -> find(root(activity), DecoratedBarcodeView.class, v -> true) != null);
        scan(root(activity), "QR-0100");
        // After the scan, 300 ms are let pass before waiting for the code field to fill with
        // 7777777, the code QR-0100 yields on this backend.
        pass(root(activity), Duration.ofMillis(300));
        Backend.await(() -> "7777777".equals(field(root(activity), "کد فروشگاه *").getText().toString()));

        field(root(activity), "شماره جواز کسب *").setText("5550001111");
        field(root(activity), "نام فروشگاه *").setText("نانوایی سحر");
        field(root(activity), "آدرس *").setText("تهران، خیابان ولیعصر، پلاک ۱۲");

        // province, then one of its cities
        activity.findViewById(R.id.textViewProvince).performClick();
        tap(dialog(), "تهران");
        activity.findViewById(R.id.textViewCity).performClick();
        // The city dialog must list both ری and شهر before one is picked, so it offers more than
        // the city chosen.
        shown(dialog(), "ری");
        shown(dialog(), "شهر");
        tap(dialog(), "ری");
        assertEquals("ری", ((TextView) activity.findViewById(R.id.textViewCity)).getText().toString());

        // the location is the point under the picker's pin
        activity.findViewById(R.id.locationView).performClick();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        Backend.await(() -> find(root(activity), MapView.class, v -> true) != null);
        find(root(activity), MapView.class, v -> true).getMapAsync(map::set);
        // Waits for both the map callback and a zoom above 0, a camera already placed, before
        // moving the camera.
        Backend.await(() -> map.get() != null && map.get().getCameraPosition().zoom > 0);
        map.get().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.7219, 51.3347), 15));
        // Confirming takes the camera target as the store's location; the saved latitude is later
        // checked against 35.7219.
        tap(root(activity), "تایید");
        Backend.await(() -> activity.findViewById(R.id.mapContainer).isShown());

        field(root(activity), "نام *").setText("سحر");
        field(root(activity), "نام خانوادگی *").setText("رضایی");
        field(root(activity), "کد ملی *").setText("0056781234");
        field(root(activity), "تلفن همراه *").setText("09127778888");
        field(root(activity), "کد پستی").setText("1416611111");
        field(root(activity), "شماره شبا").setText("120170000000123456789099");
        // Categories are check boxes found by their label; one click ticks لبنیات, which must
        // become the store's first category.
        CheckBox category = (CheckBox) Backend.findText(root(activity), "لبنیات");
        category.performClick();

        tap(root(activity), "افزودن کارمند");
        List<EditText> employee = new ArrayList<>();
        // Employee fields carry the owner fields' hints without the star, so these hints reach the
        // new employee's inputs and not the owner's.
        for (String hint : new String[]{"نام", "نام خانوادگی", "کد ملی", "تلفن همراه"}) {
            employee.add(field(root(activity), hint));
        }
        employee.get(0).setText("مینا");
        employee.get(1).setText("رضایی");
        employee.get(2).setText("0056781235");
        employee.get(3).setText("09127779999");

        // without a picture the store is refused
        tap(root(activity), "ثبت اطلاعات");
        // Every other field is filled by now, so the only refusal left is the missing store
        // picture.
        assertEquals("لطفا تصویر را انتخاب کنید", ShadowToast.getTextOfLatestToast());

        // the add-image cells ask for a picture; the picker answers with content (the store's) or a file (the license)
        File picture = File.createTempFile("shop", ".png");
        // An 8x8 PNG for the store and a 4x4 one for the license give files with different bytes,
        // so a swap between them would fail the byte checks at the end.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri content = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // Registering the stream makes the content Uri resolve to the picture's bytes through the
        // shadow content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(content, new FileInputStream(picture));
        // The store image list is the first child of its frame; its position 0 is the cell touched
        // to ask for a picture.
        RecyclerView images = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.frameLayoutImage)).getChildAt(0);
        touch(images.getLayoutManager().findViewByPosition(0));
        // The touch starts a picker for a result; the test answers that same intent with the
        // content Uri.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(content));
        File license = File.createTempFile("license", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", license);
        // The license cell is touched the same way, and this time the picker is answered with a
        // file Uri.
        touch(((RecyclerView) ((ViewGroup) activity.findViewById(R.id.recyclerViewImages)).getChildAt(0)).getLayoutManager().findViewByPosition(0));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(license)));

        tap(root(activity), "ثبت اطلاعات");
        // Returning to the visitor home, where the add entry shows again, marks the save as done.
        Backend.await(() -> Backend.findText(root(activity), "افزودن فروشگاه") != null);
        assertEquals("فروشگاه با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());

        VisitorStoreObject store = myStore("7777777");
        assertEquals("نانوایی سحر", store.store_name);
        assertEquals("ری", store.city.name);
        assertEquals(35.7219, store.location.latitude, 1e-6);
        // The form's 09127778888 is stored as 989127778888: the leading 0 gives way to 98, as the
        // employee's number also shows.
        assertEquals("989127778888", store.mobile);
        assertEquals("لبنیات", store.categories.get(0).name);
        assertEquals(1, store.store_employees.size());
        assertEquals("989127779999", store.store_employees.get(0).mobile);
        // Both images are fetched from the URLs the server stored and compared byte for byte with
        // the files picked.
        try (InputStream in = new URL(store.main_image).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        try (InputStream in = new URL(store.business_license).openStream()) {
            assertArrayEquals(Files.readAllBytes(license.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void prefillFromInitialCode() throws Exception {
        tap(root(activity), "افزودن فروشگاه");
        Backend.await(() -> field(root(activity), "کد فروشگاه *") != null);
        ((EditText) activity.findViewById(R.id.editTextCode)).setText("5000001");
        // Searching by the existing code 5000001 fills the form from that store: name, province,
        // the owner's national code and a placed map.
        tap(root(activity), "جستجو");
        Backend.await(() -> "میوه‌فروشی بهار".equals(field(root(activity), "نام فروشگاه *").getText().toString()));
        assertEquals("تهران", ((TextView) activity.findViewById(R.id.textViewProvince)).getText().toString());
        assertEquals("0045678901", field(root(activity), "کد ملی *").getText().toString());
        assertTrue(activity.findViewById(R.id.mapContainer).isShown());

        // the categories ticked instead give way to a second prefill's, and only those go with the store
        ((CheckBox) Backend.findText(root(activity), "میوه و سبزی")).performClick();
        ((CheckBox) Backend.findText(root(activity), "لبنیات")).performClick();
        tap(root(activity), "جستجو");
        // The second search runs over the two ticks; its button being enabled again marks that
        // search as finished.
        Backend.await(() -> Backend.findText(root(activity), "جستجو").isEnabled());

        // with a store code and a picture the prefilled store is added
        field(root(activity), "کد فروشگاه *").setText("6000001");
        File picture = File.createTempFile("shop", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        touch(((RecyclerView) ((ViewGroup) activity.findViewById(R.id.frameLayoutImage)).getChildAt(0)).getLayoutManager().findViewByPosition(0));
        // Here the picker is answered with a file Uri, the form's other way in for a picture.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        tap(root(activity), "ثبت اطلاعات");
        Backend.await(() -> Backend.findText(root(activity), "افزودن فروشگاه") != null);
        VisitorStoreObject store = myStore("6000001");
        assertEquals(1, store.categories.size());
        assertEquals("میوه و سبزی", store.categories.get(0).name);
    }

    @Test
    public void theFormOutlivesAFailedProvinceOrCityList() throws Exception {
        // the backend is away: once its retries are spent the province list fails, and the form still shows
        TestScheduler clock = new TestScheduler();
        // With RxJava's computation scheduler swapped for a test clock, retry delays pass only
        // when the clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        server.stop();
        try {
            tap(root(activity), "افزودن فروشگاه");
            Backend.await(() -> {
                // Each check moves the clock 20 seconds, spending the retries' waits without real
                // time passing.
                clock.advanceTimeBy(20, TimeUnit.SECONDS);
                return field(root(activity), "کد فروشگاه *") != null;
            });

            // back again, a tap on the province loads the list; then the city list fails and its progress closes
            StubServer back = StubServer.start(0);
            // A fresh server takes over, and the visitor signs in to it before the form asks
            // again.
            Backend.useServer(back);
            Backend.signIn(VISITOR);
            // The first tap loads the list that failed before, and the form must still be there
            // afterwards.
            activity.findViewById(R.id.textViewProvince).performClick();
            Backend.await(() -> field(root(activity), "کد فروشگاه *") != null);
            activity.findViewById(R.id.textViewProvince).performClick();
            // The server is stopped while the province dialog is open, so تهران is picked from the
            // loaded list but the city list that follows fails.
            back.stop();
            tap(dialog(), "تهران");
            activity.findViewById(R.id.textViewCity).performClick();
            Backend.await(() -> {
                clock.advanceTimeBy(20, TimeUnit.SECONDS);
                // The latest dialog is the city list's progress; it must close once the retries
                // are spent.
                return !ShadowDialog.getLatestDialog().isShowing();
            });
        } finally {
            // The scheduler handler is global, so it is reset whatever happens, or later tests
            // would wait on this clock; the class's server is reinstated too.
            RxJavaPlugins.setComputationSchedulerHandler(null);
            Backend.useServer(server);
        }
    }

    @Test
    public void editOneOfMyStores() {
        String code = addThroughApi("old address");
        // The store as the server first reports it, kept to show that the edit changes nothing
        // else.
        VisitorStoreObject before = myStore(code);
        tap(root(activity), "لیست فروشگاه ها");
        Backend.await(() -> Backend.findText(root(activity), "old address") != null);
        tap(root(activity), "old address");
        Backend.await(() -> field(root(activity), "آدرس *") != null && "old address".equals(field(root(activity), "آدرس *").getText().toString()));

        field(root(activity), "آدرس *").setText("new address");
        tap(root(activity), "افزودن کارمند");
        field(root(activity), "نام").setText("مینا");
        field(root(activity), "نام خانوادگی").setText("رضایی");
        field(root(activity), "کد ملی").setText("0056781235");
        field(root(activity), "تلفن همراه").setText("09127779999");
        tap(root(activity), "ثبت اطلاعات");
        // A card with the new address means the form saved and the list reloaded.
        Backend.await(() -> card("new address") != null);
        assertEquals("اطلاعات فروشگاه با موفقیت ویرایش شد", ShadowToast.getTextOfLatestToast());

        VisitorStoreObject after = myStore(code);
        assertEquals("new address", after.address);
        assertEquals("989127779999", after.store_employees.get(0).mobile);
        // Putting back the two edited fields must leave the JSON identical to the snapshot, so no
        // other field changed.
        after.address = before.address;
        after.store_employees = before.store_employees;
        assertEquals(new Gson().toJson(before), new Gson().toJson(after));

        // saved again with nothing changed, the form closes once: its query's toast and one success, no edit sent
        tap(root(activity), "new address");
        Backend.await(() -> field(root(activity), "آدرس *") != null && "new address".equals(field(root(activity), "آدرس *").getText().toString()));
        // Counted after the form has loaded, so toasts from opening it are left out.
        int toasts = ShadowToast.shownToastCount();
        tap(root(activity), "ثبت اطلاعات");
        Backend.await(() -> card("new address") != null);
        myStore(code);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteOneOfMyStores() {
        String code = addThroughApi("to be deleted");
        tap(root(activity), "لیست فروشگاه ها");
        Backend.await(() -> Backend.findText(root(activity), "to be deleted") != null);
        tap(root(activity), "to be deleted");
        // A non-empty address field shows the store has loaded into the form before the menu is
        // used.
        Backend.await(() -> field(root(activity), "آدرس *") != null && field(root(activity), "آدرس *").getText().length() > 0);

        // The form's menu is the first ActionBarMenuItem; its entries appear in a popup window,
        // not a dialog.
        find(root(activity), ActionBarMenuItem.class, v -> true).performClick();
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "حذف");
        tap(dialog(), "تایید");
        // Back on the list titled فهرست فروشگاه ها with the card gone; the server must then hold
        // no store with this code.
        Backend.await(() -> Backend.findText(root(activity), "فهرست فروشگاه ها") != null && Backend.findText(root(activity), "to be deleted") == null);
        assertNull(myStore(code));
    }

    @Test
    public void logOut() {
        // The token the visitor signed in with, used to check the server side of logging out.
        String token = AppPreferences.getInstance().getString(AppPreferences.Key.auth1);
        // The device must be registered against the token first, so its removal afterwards proves
        // logout reached the server.
        Backend.await(() -> server.deviceOf(token) != null);
        find(root(activity), ActionBarMenuItem.class, v -> true).performClick();
        tap(dialog(), "تایید");
        // Logging out starts an activity; the wait ends once one is queued.
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(server.deviceOf(token));
        // The stored token reads back empty, so a fresh MainActivity finds no sign-in and opens on
        // phone login.
        assertEquals("", AppPreferences.getInstance().getString(AppPreferences.Key.auth1, ""));
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(restarted.getFragmentManager().findFragmentById(R.id.frameContainer) instanceof PhoneLoginFragment);
    }

    // ---- helpers ----

    /** The store card that shows the given text, or null. */
    private View card(String text) {
        // First StoreCardView under the root whose own views show the text.
        return find(root(activity), StoreCardView.class, card -> Backend.findText(card, text) != null);
    }

    /** One of this visitor's stores as the replacement lists it, or null. */
    private static VisitorStoreObject myStore(String code) {
        // Scans only the stores of that one response, comparing codes exactly, and returns null
        // when none matches.
        GetVisitorStoresOutput output = load(l -> AppRepository.getInstance().getVisitorStores(null, null, 0, l));
        for (VisitorStoreObject store : output.stores) {
            if (store.store_code.equals(code)) {
                return store;
            }
        }
        return null;
    }

    /**
     * Shared by every test in the class and bumped before use, so the first code is 8800001 and
     * each later call gets the next number.
     */
    private static int lastCode = 8800000;

    /** A store of this visitor made through the API (the code's own sample request), with a fresh code. */
    private String addThroughApi(String address) {
        // generate fills a sample request; only the fields a test relies on are overwritten.
        AddStoreInput input = AddStoreInput.generate();
        input.store_code = String.valueOf(++lastCode);
        input.address = address;
        // Points the main image at a seed file on this run's server port, so the URL resolves
        // whichever port the server took.
        input.main_image = "http://127.0.0.1:" + server.port() + "/files/seed/s9.png";
        input.business_license = null;
        // No employees, so an employee added in the edit test is the first in the list.
        input.store_employees = null;
        AddStoreOutput output = load(l -> AppRepository.getInstance().addStore(input, l));
        assertEquals(AddStoreOutput.Status.OK, output.status);
        return input.store_code;
    }

    /**
     * Sends a single changed field, address, by name in update_parameters; the result is not
     * checked.
     */
    private static void editThroughApi(String code, String address) {
        VisitorEditStoreInput input = new VisitorEditStoreInput();
        input.store_code = code;
        input.update_parameters = new java.util.HashMap<>();
        input.update_parameters.put("address", address);
        VisitorEditStoreOutput ignored = load(l -> AppRepository.getInstance().editVisitorStore(input, l));
    }
}
