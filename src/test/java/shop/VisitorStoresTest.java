package shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.VisitorStoreObject;
import ir.alvitia.android.model.api.AddStoreInput;
import ir.alvitia.android.model.api.AddStoreOutput;
import ir.alvitia.android.model.api.GetVisitorStoresOutput;
import ir.alvitia.android.model.api.VisitorEditStoreInput;
import ir.alvitia.android.model.api.VisitorEditStoreOutput;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.marketqr.customer.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StubServer;
import testing.Backend;

/**
 * The visitor's jobs, each from the visitor's home: my stores, add, prefill, edit and delete a store, log out.
 * Native graphics, so the form can show the picked picture from its file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitorStoresTest {

    private static final String VISITOR = "989123333333";
    private StubServer server;
    private MainActivity activity;

    @Before
    public void startAtHome() throws Exception {
        server = Backend.start("visitor");
        Backend.signIn(VISITOR);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> true);
    }

    @Test
    public void myStoresAreReloadedOnReturn() {
        String code = addThroughApi("address one");
        click("لیست فروشگاه ها");
        Backend.await(() -> text("address one") != null);
        assertNotNull(text(card("address one"), myStore(code).store_name));

        // the card opens the store's form; meanwhile the store changes, and going back shows it changed
        click(card("address one"));
        Backend.await(() -> field("آدرس *") != null && "address one".equals(field("آدرس *").getText().toString()));
        editThroughApi(code, "address two");
        activity.onBackPressed();
        Backend.await(() -> card("address two") != null);
        assertNull(card("address one"));
    }

    @Test
    public void addStoreFromTheForm() throws Exception {
        click("افزودن فروشگاه");
        Backend.await(() -> field("کد فروشگاه *") != null);

        // an empty form is refused at its first field
        click("ثبت اطلاعات");
        assertEquals("کد فروشگاه خالی است", ShadowToast.getTextOfLatestToast());

        // the store code comes from a QR sticker, scanned once the camera is allowed
        activity.findViewById(R.id.imageViewScan).performClick();
        click(dialogText("تایید"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Backend.await(() -> shown(root(), DecoratedBarcodeView.class) != null);
        scan("QR-0100");
        Backend.await(() -> "7777777".equals(field("کد فروشگاه *").getText().toString()));

        field("شماره جواز کسب *").setText("5550001111");
        field("نام فروشگاه *").setText("نانوایی سحر");
        field("آدرس *").setText("تهران، خیابان ولیعصر، پلاک ۱۲");

        // province, then one of its cities
        activity.findViewById(R.id.textViewProvince).performClick();
        click(dialogText("تهران"));
        activity.findViewById(R.id.textViewCity).performClick();
        Backend.await(() -> ShadowDialog.getLatestDialog().isShowing() && dialogText("ری") != null);
        assertNotNull(dialogText("شهر"));
        click(dialogText("ری"));
        assertEquals("ری", ((TextView) activity.findViewById(R.id.textViewCity)).getText().toString());

        // the location is the point under the picker's pin
        activity.findViewById(R.id.locationView).performClick();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        Backend.await(() -> shown(root(), MapView.class) != null);
        shown(root(), MapView.class).getMapAsync(map::set);
        Backend.await(() -> map.get() != null && map.get().getCameraPosition().zoom > 0);
        map.get().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.7219, 51.3347), 15));
        click(text("تایید"));
        Backend.await(() -> activity.findViewById(R.id.mapContainer).isShown());

        field("نام *").setText("سحر");
        field("نام خانوادگی *").setText("رضایی");
        field("کد ملی *").setText("0056781234");
        field("تلفن همراه *").setText("09127778888");
        field("کد پستی").setText("1416611111");
        field("شماره شبا").setText("120170000000123456789099");
        CheckBox category = (CheckBox) text("لبنیات");
        category.performClick();

        click("افزودن کارمند");
        List<EditText> employee = new ArrayList<>();
        for (String hint : new String[]{"نام", "نام خانوادگی", "کد ملی", "تلفن همراه"}) {
            employee.add(field(hint));
        }
        employee.get(0).setText("مینا");
        employee.get(1).setText("رضایی");
        employee.get(2).setText("0056781235");
        employee.get(3).setText("09127779999");

        // without a picture the store is refused
        click("ثبت اطلاعات");
        assertEquals("لطفا تصویر را انتخاب کنید", ShadowToast.getTextOfLatestToast());

        // the add-image cells ask for a picture; the picker answers with content (the store's) or a file (the license)
        File picture = File.createTempFile("shop", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        Uri content = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(activity.getContentResolver()).registerInputStream(content, new FileInputStream(picture));
        RecyclerView images = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.frameLayoutImage)).getChildAt(0);
        tapRow(images, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(content));
        File license = File.createTempFile("license", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", license);
        tapRow((RecyclerView) ((ViewGroup) activity.findViewById(R.id.recyclerViewImages)).getChildAt(0), 0);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(license)));

        click("ثبت اطلاعات");
        Backend.await(() -> text("افزودن فروشگاه") != null);
        assertEquals("فروشگاه با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());

        VisitorStoreObject store = myStore("7777777");
        assertEquals("نانوایی سحر", store.store_name);
        assertEquals("ری", store.city.name);
        assertEquals(35.7219, store.location.latitude, 1e-6);
        assertEquals("989127778888", store.mobile);
        assertEquals("لبنیات", store.categories.get(0).name);
        assertEquals(1, store.store_employees.size());
        assertEquals("989127779999", store.store_employees.get(0).mobile);
        try (InputStream in = new URL(store.main_image).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        try (InputStream in = new URL(store.business_license).openStream()) {
            assertArrayEquals(Files.readAllBytes(license.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void prefillFromInitialCode() throws Exception {
        click("افزودن فروشگاه");
        Backend.await(() -> field("کد فروشگاه *") != null);
        ((EditText) activity.findViewById(R.id.editTextCode)).setText("5000001");
        click("جستجو");
        Backend.await(() -> "میوه‌فروشی بهار".equals(field("نام فروشگاه *").getText().toString()));
        assertEquals("تهران", ((TextView) activity.findViewById(R.id.textViewProvince)).getText().toString());
        assertEquals("0045678901", field("کد ملی *").getText().toString());
        assertTrue(activity.findViewById(R.id.mapContainer).isShown());

        // the categories ticked instead give way to a second prefill's, and only those go with the store
        ((CheckBox) text("میوه و سبزی")).performClick();
        ((CheckBox) text("لبنیات")).performClick();
        click("جستجو");
        Backend.await(() -> text("جستجو").isEnabled());

        // with a store code and a picture the prefilled store is added
        field("کد فروشگاه *").setText("6000001");
        File picture = File.createTempFile("shop", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        tapRow((RecyclerView) ((ViewGroup) activity.findViewById(R.id.frameLayoutImage)).getChildAt(0), 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        click("ثبت اطلاعات");
        Backend.await(() -> text("افزودن فروشگاه") != null);
        VisitorStoreObject store = myStore("6000001");
        assertEquals(1, store.categories.size());
        assertEquals("میوه و سبزی", store.categories.get(0).name);
    }

    @Test
    public void editOneOfMyStores() {
        String code = addThroughApi("old address");
        VisitorStoreObject before = myStore(code);
        click("لیست فروشگاه ها");
        Backend.await(() -> text("old address") != null);
        click(card("old address"));
        Backend.await(() -> field("آدرس *") != null && "old address".equals(field("آدرس *").getText().toString()));

        field("آدرس *").setText("new address");
        click("افزودن کارمند");
        field("نام").setText("مینا");
        field("نام خانوادگی").setText("رضایی");
        field("کد ملی").setText("0056781235");
        field("تلفن همراه").setText("09127779999");
        click("ثبت اطلاعات");
        Backend.await(() -> card("new address") != null);
        assertEquals("اطلاعات فروشگاه با موفقیت ویرایش شد", ShadowToast.getTextOfLatestToast());

        VisitorStoreObject after = myStore(code);
        assertEquals("new address", after.address);
        assertEquals("989127779999", after.store_employees.get(0).mobile);
        after.address = before.address;
        after.store_employees = before.store_employees;
        assertEquals(new Gson().toJson(before), new Gson().toJson(after));

        // saved again with nothing changed, the form closes once: its query's toast and one success, no edit sent
        click(card("new address"));
        Backend.await(() -> field("آدرس *") != null && "new address".equals(field("آدرس *").getText().toString()));
        int toasts = ShadowToast.shownToastCount();
        click("ثبت اطلاعات");
        Backend.await(() -> card("new address") != null);
        myStore(code);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteOneOfMyStores() {
        String code = addThroughApi("to be deleted");
        click("لیست فروشگاه ها");
        Backend.await(() -> text("to be deleted") != null);
        click(card("to be deleted"));
        Backend.await(() -> field("آدرس *") != null && field("آدرس *").getText().length() > 0);

        shown(root(), ActionBarMenuItem.class).performClick();
        click(text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "حذف"));
        click(dialogText("تایید"));
        Backend.await(() -> text("فهرست فروشگاه ها") != null && text("to be deleted") == null);
        assertNull(myStore(code));
    }

    @Test
    public void logOut() {
        String token = AppPreferences.getInstance().getString(AppPreferences.Key.auth1);
        Backend.await(() -> server.deviceOf(token) != null);
        shown(root(), ActionBarMenuItem.class).performClick();
        click(dialogText("تایید"));
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(server.deviceOf(token));
        assertEquals("", AppPreferences.getInstance().getString(AppPreferences.Key.auth1, ""));
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(restarted.getFragmentManager().findFragmentById(R.id.frameContainer) instanceof PhoneLoginFragment);
    }

    // ---- helpers ----

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private TextView text(String text) {
        return Backend.findText(root(), text);
    }

    private static TextView text(View root, String text) {
        return Backend.findText(root, text);
    }

    private void click(String text) {
        TextView view = text(text);
        assertNotNull(text, view);
        click(view);
    }

    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        Backend.await(() -> true);
    }

    /** The store card that shows the given text. */
    private View card(String text) {
        View view = text(text);
        while (view != null && !(view instanceof StoreCardView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private static TextView dialogText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : Backend.findText(dialog.getWindow().getDecorView(), text);
    }

    /** The shown input whose hint is exactly the given one. */
    private EditText field(String hint) {
        return field(root(), hint);
    }

    private static EditText field(View root, String hint) {
        if (root instanceof EditText && root.isShown() && hint.equals(String.valueOf(((EditText) root).getHint()))) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T shown(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = shown(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger tap on a row, as RecyclerListView hears it. */
    private static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull(row);
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        Backend.await(() -> true);
    }

    /** What the camera's decoder hands the scanner when it reads a code. */
    private void scan(String code) throws Exception {
        BarcodeView view = shown(root(), DecoratedBarcodeView.class).getBarcodeView();
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Backend.await(() -> true);
    }

    private static <T> T call(java.util.function.Consumer<LoadListener<T>> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new LoadListener<T>() {
            @Override
            public void onDidLoad(T output) {
                result.set(output == null ? new Object() : output);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        Backend.await(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), !(result.get() instanceof Exception));
        @SuppressWarnings("unchecked")
        T output = (T) result.get();
        return output;
    }

    /** One of this visitor's stores as the replacement lists it, or null. */
    private static VisitorStoreObject myStore(String code) {
        GetVisitorStoresOutput output = call(l -> AppRepository.getInstance().getVisitorStores(null, null, 0, l));
        for (VisitorStoreObject store : output.stores) {
            if (store.store_code.equals(code)) {
                return store;
            }
        }
        return null;
    }

    private static int lastCode = 8800000;

    /** A store of this visitor made through the API (the code's own sample request), with a fresh code. */
    private String addThroughApi(String address) {
        AddStoreInput input = AddStoreInput.generate();
        input.store_code = String.valueOf(++lastCode);
        input.address = address;
        input.main_image = "http://127.0.0.1:" + server.port() + "/files/seed/s9.png";
        input.business_license = null;
        input.store_employees = null;
        AddStoreOutput output = call(l -> AppRepository.getInstance().addStore(input, l));
        assertEquals(AddStoreOutput.Status.OK, output.status);
        return input.store_code;
    }

    private static void editThroughApi(String code, String address) {
        VisitorEditStoreInput input = new VisitorEditStoreInput();
        input.store_code = code;
        input.update_parameters = new java.util.HashMap<>();
        input.update_parameters.put("address", address);
        VisitorEditStoreOutput ignored = call(l -> AppRepository.getInstance().editVisitorStore(input, l));
    }
}
