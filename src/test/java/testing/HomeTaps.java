package testing;

import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.model.LoadListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.robolectric.Robolectric;

/** The customer's way in for the tests: sign in, start the program on its home, tap what a screen shows. */
public final class HomeTaps {

    private HomeTaps() {
    }

    /** Signs the phone in, starts MainActivity and waits until the home shows its action buttons. */
    public static MainActivity customerHome(String phone) throws Exception {
        Backend.start("customer");
        Backend.signIn(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> Backend.findText(root(activity), "سوابق خرید") != null);
        return activity;
    }

    public static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Waits until the text shows and gives its view. */
    public static TextView shown(View root, String text) {
        Backend.await(() -> Backend.findText(root, text) != null);
        return Backend.findText(root, text);
    }

    /**
     * Clicks a shown button with the text, or else the first clickable view that holds the text, waiting for the
     * text to show.
     */
    public static void tap(View root, String text) {
        View view = shown(root, text);
        for (TextView button : shownViews(root, TextView.class)) {
            if (button.isClickable() && button.getText().toString().contains(text)) {
                view = button;
                break;
            }
        }
        while (!view.isClickable()) {
            assertNotNull("nothing clickable holds " + text, view.getParent());
            view = (View) view.getParent();
        }
        view.performClick();
        Backend.await(() -> true);
    }

    /** Taps, as a finger would, the row of a list that holds the shown text. */
    public static void tapRow(View root, String text) {
        View row = shown(root, text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        touch(row);
    }

    /** Taps a list row the way a finger does, so the list's own click handling runs. */
    public static void touch(View row) {
        View list = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        Backend.await(() -> true);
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

    /** Runs one repository call and waits for its answer, to read the replacement's state back. */
    public static <T> T load(Consumer<LoadListener<T>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new LoadListener<T>() {
            @Override
            public void onDidLoad(T output) {
                result.set(output);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        Backend.await(() -> result.get() != null);
        if (result.get() instanceof Exception) {
            throw new AssertionError((Exception) result.get());
        }
        @SuppressWarnings("unchecked")
        T output = (T) result.get();
        return output;
    }
}
