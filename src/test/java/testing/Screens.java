package testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.repository.AppRepository;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.GetUserTokenOutput;
import ir.alvitia.ui.ActionBar.ProgressDialog;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests do as a user would: start the program signed in, find, tap and type what is shown, hand the
 * scanner a code, let time pass, and read the replacement's state back through the repository.
 */
public final class Screens {

    /**
     * Phones the tests sign in with; sellerHome waits for a picked store only for OWNER.
     */
    public static final String CUSTOMER = "989121111111";
    public static final String OWNER = "989122222222";
    public static final String TWO_STORES = "989122222223";
    public static final String VISITOR = "989123333333";

    private Screens() {
    }

    /** Signs the phone in for the flavor, starts MainActivity and lets its first answers in. */
    public static MainActivity start(String flavor, String phone) throws Exception {
        Backend.start(flavor);
        Backend.signIn(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only drains what is already queued on the main looper; it does not wait for later
        // network replies.
        Backend.await(() -> true);
        return activity;
    }

    /** The customer's home, once it shows its action buttons. */
    public static MainActivity customerHome(String phone) throws Exception {
        MainActivity activity = start("customer", phone);
        // Polls, drawing frames, until a text of the home's action buttons appears.
        shown(root(activity), "سوابق خرید");
        return activity;
    }

    /** The seller's home with the camera allowed; with one store, once it is picked. */
    public static MainActivity sellerHome(String phone) throws Exception {
        MainActivity activity = start("seller", phone);
        // Granted once the activity is up, so the scanner screens can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (OWNER.equals(phone)) {
            Backend.await(() -> AppPreferences.getInstance().getEmployeeStore() != null);
        }
        return activity;
    }

    /** A purchase token of the customer, from the customer's own getUserToken on the same replacement. */
    public static String customerToken() throws Exception {
        Backend.start("customer");
        Backend.signIn(CUSTOMER);
        GetUserTokenOutput token = load(l -> AppRepository.getInstance().getUserToken(l));
        // The token is read before the preferences are cleared, so the caller's next start signs
        // in afresh.
        AppPreferences.getInstance().clear();
        return token.user_token;
    }

    /** Runs one repository call and waits for its answer (an error fails the test). */
    public static <T> T load(Consumer<LoadListener<T>> call) {
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<T> output = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        call.accept(new LoadListener<T>() {
            @Override
            public void onDidLoad(T result) {
                output.set(result);
                done.set(true);
            }

            @Override
            public void onError(Exception e) {
                error.set(e);
                done.set(true);
            }
        });
        Backend.await(done::get);
        // An error is rethrown wrapped in AssertionError. A null result from onDidLoad is returned
        // as null.
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return output.get();
    }

    public static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The dialog on screen once answers are in (a progress dialog is not one a user acts on). */
    public static View dialog() {
        // Only the latest dialog is checked, so a progress dialog shown on top keeps the wait
        // going until it is dismissed or 20 s pass.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits until the text is shown under root, as frames pass on the display, and gives its view. */
    public static TextView shown(View root, String text) {
        long end = System.currentTimeMillis() + 20000;
        while (Backend.findText(root, text) == null) {
            // On timeout every shown text is listed in the message, e.g. "[Save][Cancel]".
            if (System.currentTimeMillis() > end) {
                StringBuilder texts = new StringBuilder();
                for (TextView view : shownViews(root, TextView.class)) {
                    texts.append('[').append(view.getText()).append(']');
                }
                throw new AssertionError("not shown: " + text + " in " + texts);
            }
            // Each round advances 100 ms of looper time and draws a frame, so text that needs a
            // layout pass can appear.
            pass(root, Duration.ofMillis(100));
        }
        return Backend.findText(root, text);
    }

    /** Once answers are in, whether the text is not shown under root. */
    public static boolean gone(View root, String text) {
        // Drains the looper once; it does not wait for the text to disappear.
        Backend.await(() -> true);
        return Backend.findText(root, text) == null;
    }

    /**
     * Taps the shown text as a finger would: the nearest view above it that listens, else the list row that holds
     * it, else the nearest clickable view. Of several views with the text, the first one that something acts on.
     */
    public static void tap(View root, String text) {
        // Waiting first makes a missing text fail as "not shown" rather than "nothing listens".
        shown(root, text);
        // All views are tried for an exact match before any substring match. Within a pass, the
        // first view that something acts on wins.
        for (boolean whole : new boolean[]{true, false}) {
            for (TextView view : shownViews(root, TextView.class)) {
                String shownText = view.getText().toString();
                if ((whole ? shownText.trim().equals(text) : shownText.contains(text)) && tap(view)) {
                    return;
                }
            }
        }
        throw new AssertionError("nothing listens to " + text);
    }

    private static boolean tap(View view) {
        View clickable = null;
        // Climbs from the text to the top of the view tree; the parent above the decor view is not
        // a View.
        for (View current = view; current != null; current = current.getParent() instanceof View ? (View) current.getParent() : null) {
            // A listening view wins even over a clickable-only view found lower down.
            if (current.hasOnClickListeners()) {
                clickable = current;
                break;
            }
            // A direct child of a RecyclerView is a row. It is touched, not clicked, so the list's
            // own handling runs.
            if (current.getParent() instanceof RecyclerView) {
                touch(current);
                return true;
            }
            // The nearest clickable view is kept only as a fallback.
            if (clickable == null && current.isClickable()) {
                clickable = current;
            }
        }
        if (clickable == null) {
            return false;
        }
        clickable.performClick();
        pass(clickable, Duration.ofMillis(100));
        return true;
    }

    /** Taps the list row that holds the shown text. */
    public static void tapRow(View root, String text) {
        touch(rowWith(root, text));
    }

    /** The row of a list that shows the text. */
    public static View rowWith(View root, String text) {
        View row = shown(root, text);
        // Precondition: the text sits inside a RecyclerView row. Otherwise the climb reaches a
        // non-View parent and the cast throws.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps a list row the way a finger does, so the list's own click handling runs. */
    public static void touch(View row) {
        View list = (View) row.getParent();
        // Centre of the row in the list's coordinates, e.g. left 0 and width 1080 give x = 540.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, read as a tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(list, Duration.ofMillis(100));
    }

    /** The shown field whose hint is the given text, else one whose hint or text contains it, or null. */
    public static EditText field(View root, String hint) {
        // A field without a hint gives "null" through String.valueOf, so no null check is needed.
        EditText field = find(root, EditText.class, v -> hint.equals(String.valueOf(v.getHint())));
        if (field == null) {
            // The fallback also matches text already typed into the field.
            field = find(root, EditText.class, v -> String.valueOf(v.getHint()).contains(hint) || v.getText().toString().contains(hint));
        }
        return field;
    }

    public static void type(View root, String hint, String text) {
        EditText field = field(root, hint);
        assertNotNull("no field " + hint, field);
        // Sets the text directly; no key events are sent.
        field.setText(text);
    }

    /** The first shown view of the type under root that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        for (T view : shownViews(root, type)) {
            if (test.test(view)) {
                return view;
            }
        }
        return null;
    }

    /** The shown views of the given type under root, in drawing order. */
    public static <T extends View> List<T> shownViews(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(shownViews(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static void selectTab(MainActivity activity, int position) {
        // Uses the first shown TabLayout; the position must exist or getTabAt returns null.
        find(root(activity), TabLayout.class, t -> true).getTabAt(position).select();
        Backend.await(() -> true);
    }

    /** The camera is a device: the shown scanner's callback gets the decoded text, as the decoder would give it. */
    public static void scan(View root, String text) throws Exception {
        Backend.await(() -> find(root, DecoratedBarcodeView.class, v -> true) != null);
        BarcodeView camera = find(root, DecoratedBarcodeView.class, v -> true).getBarcodeView();
        // The scanner's callback is private, so it is read by reflection. The field name must
        // match the library's.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        Backend.await(() -> true);
    }

    /** Lets time pass on the main thread (the app's delays and timers) and draws root's window, as the display would. */
    public static void pass(View root, Duration time) {
        // Advances the main looper clock, so delayed posts due within the time run.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Backend.await(() -> true);
        View window = root.getRootView();
        // Bitmap.createBitmap rejects a zero width or height, which a window not yet laid out has,
        // so both are at least 1.
        window.draw(new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888)));
    }
}
