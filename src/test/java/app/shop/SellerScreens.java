package app.shop;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.repository.AppRepository;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.barcode.RGHDecorateBarcodeView;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.GetUserTokenOutput;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import testing.Backend;
import testing.HomeTaps;

/**
 * What the seller's tests do as a user would: start the program signed in, find and click what is shown, type,
 * hand the scanner a result, and read the replacement's state back through the repository.
 */
final class SellerScreens {

    static final String OWNER = "989122222222";
    static final String TWO_STORES = "989122222223";
    static final String CUSTOMER = "989121111111";

    private SellerScreens() {
    }

    /** Signs the seller in and starts the program; with one store, waits until it is picked. */
    static MainActivity start(String phone) throws Exception {
        Backend.start("seller");
        Backend.signIn(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (OWNER.equals(phone)) {
            Backend.await(() -> AppPreferences.getInstance().getEmployeeStore() != null);
        }
        Backend.await(() -> true);
        return activity;
    }

    /** A purchase token of the customer, from the customer's own getUserToken on the same replacement. */
    static String customerToken() throws Exception {
        Backend.start("customer");
        Backend.signIn(CUSTOMER);
        String token = load(l -> AppRepository.getInstance().getUserToken(l), GetUserTokenOutput.class).user_token;
        AppPreferences.getInstance().clear();
        return token;
    }

    /** Runs one repository call and waits for its answer. */
    static <T> T load(Consumer<LoadListener<T>> call, Class<T> type) {
        return type.cast(HomeTaps.load(call));
    }

    static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The dialog on screen once answers are in (a progress dialog is not one a user acts on). */
    static View dialog() {
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits until the text is shown under root and returns its view. */
    static TextView shown(View root, String text) {
        try {
            Backend.await(() -> Backend.findText(root, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + text + " in " + texts(root, new StringBuilder()), e);
        }
        return Backend.findText(root, text);
    }

    private static StringBuilder texts(View root, StringBuilder out) {
        if (root instanceof TextView && root.isShown()) {
            out.append('[').append(((TextView) root).getText()).append(']');
        } else if (root instanceof ViewGroup && root.isShown()) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts(((ViewGroup) root).getChildAt(i), out);
            }
        }
        return out;
    }

    static boolean gone(View root, String text) {
        Backend.await(() -> true);
        return Backend.findText(root, text) == null;
    }

    /** Clicks the shown view whose whole text is the given text, or the nearest view above it that listens. */
    static void click(View root, String text) {
        try {
            Backend.await(() -> find(root, TextView.class, v -> v.getText().toString().trim().equals(text)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + text + " in " + texts(root, new StringBuilder()), e);
        }
        View view = find(root, TextView.class, v -> v.getText().toString().trim().equals(text));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        Backend.await(() -> true);
    }

    /** Types into the shown field whose text or hint contains the given text. */
    static void type(View root, String hint, String text) {
        EditText field = find(root, EditText.class, v -> v.getHint() != null && v.getHint().toString().contains(hint)
                || v.getText().toString().contains(hint));
        assertNotNull("no field " + hint, field);
        field.setText(text);
    }

    /** The first shown view of the type under root that passes the test. */
    static <T extends View> T find(View root, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(root) && root.isShown() && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void selectTab(MainActivity activity, int position) {
        TabLayout tabs = find(screen(activity), TabLayout.class, t -> true);
        tabs.getTabAt(position).select();
        Backend.await(() -> true);
    }

    /** The camera is a device: the shown scanner's callback gets the decoded text, as the decoder would give it. */
    static void scan(MainActivity activity, String text) throws Exception {
        RGHDecorateBarcodeView scanner = find(screen(activity), RGHDecorateBarcodeView.class, v -> true);
        assertNotNull("no scanner shown", scanner);
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(scanner.getBarcodeView());
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.CODE_128), null));
        Backend.await(() -> true);
    }

    /** Lets the scanner's delays pass (it takes a new code 2.5 s after a lookup). */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps a list row the way a finger does, so the list's own click handling runs. */
    static void tap(View row) {
        HomeTaps.touch(row);
    }

    /** The row of a list that shows the text. */
    static View rowWith(View root, String text) {
        View view = shown(root, text);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
