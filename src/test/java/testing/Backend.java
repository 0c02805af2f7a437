package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.repository.AppRepository;
import app.repository.IntroImages;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.api.SendCodeOutput;
import ir.alvitia.android.model.api.SignInOutput;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import stub.StubServer;

/**
 * The backend's replacement for the tests: a server fresh from the seed for each test (Robolectric gives each test
 * a new application) on a free loopback port, the app pointed at it, the flavor chosen, and a way to wait for
 * answers that come back on the main looper.
 */
public final class Backend {

    private static StubServer server;
    private static Object serverApplication;
    /** The replacement the app talks to now: the shared one, or one a test started for itself. */
    private static StubServer current;

    private Backend() {
    }

    /** Starts the replacement once a test and points the app's base URLs at it; each call picks the flavor. */
    public static synchronized StubServer start(String flavor) throws Exception {
        // The server belongs to the application it was started under. A new application means a
        // new test, so the old server is stopped and a fresh one is started from the seed. Repeat
        // calls within one test keep the same server and its state.
        if (serverApplication != RuntimeEnvironment.getApplication()) {
            if (server != null) {
                server.stop();
            }
            // Port 0 takes any free port; useServer reads the real one back through port().
            server = StubServer.start(0);
            serverApplication = RuntimeEnvironment.getApplication();
        }
        // Runs even when the server is reused, because a test may have switched current to a
        // server of its own.
        useServer(server);
        System.setProperty("flavor", flavor);
        // the singleton keeps a token from an earlier test's session; each test starts signed out
        ApiClient.getInstance().authToken = AppPreferences.getInstance().getString(AppPreferences.Key.auth1);
        return server;
    }

    public static void useServer(StubServer s) {
        current = s;
        String url = "http://127.0.0.1:" + s.port();
        System.setProperty("server", url);
        // Each base ends in "/" so image paths join directly: sellers under /store/, visitors
        // under /visitor/.
        IntroImages.customerBaseUrl = url + "/";
        IntroImages.sellerBaseUrl = url + "/store/";
        IntroImages.visitorBaseUrl = url + "/visitor/";
    }

    /** Runs the main looper until the condition holds (answers arrive from the network thread). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Answers from the network thread run only when the main looper is idled. Idling
            // before each 10 ms sleep lets queued work meet the condition without waiting.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds runs work queued behind the answer. So await(()
        // -> true) just drains the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the repository with the code the replacement texted, so a token is stored. */
    public static void signIn(String phone) {
        AtomicReference<Object> result = new AtomicReference<>();
        AppRepository.getInstance().sendCode(phone, null, new LoadListener<SendCodeOutput>() {
            @Override
            public void onDidLoad(SendCodeOutput output) {
                // The code is the last one the server now in use texted to this phone, not
                // necessarily the shared server's.
                AppRepository.getInstance().signIn(phone, output.phone_code_hash, current.lastCode(phone), new LoadListener<SignInOutput>() {
                    @Override
                    public void onDidLoad(SignInOutput signedIn) {
                        result.set(signedIn);
                    }

                    @Override
                    public void onError(Exception e) {
                        result.set(e);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        // Both callbacks set result, so the wait also ends on an error, and the assertion below
        // then fails.
        await(() -> result.get() != null);
        assertTrue(result.get() instanceof SignInOutput);
    }

    /** The first shown TextView under root whose whole text is the given text, else the first that contains it, or null. */
    public static TextView findText(View root, String text) {
        TextView exact = findText(root, text, true);
        // Exact text is tried on the whole tree before substring, so a short label does not land
        // on a longer text that contains it.
        return exact != null ? exact : findText(root, text, false);
    }

    private static TextView findText(View root, String text, boolean whole) {
        // isShown skips views that are hidden themselves or under a hidden ancestor. The search is
        // depth first, parent before children.
        if (root instanceof TextView && root.isShown()) {
            String shown = ((TextView) root).getText().toString();
            if (whole ? shown.trim().equals(text) : shown.contains(text)) {
                return (TextView) root;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text, whole);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
