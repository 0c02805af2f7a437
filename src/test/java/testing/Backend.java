package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.repository.IntroImages;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.helper.AppPreferences;
import java.util.function.BooleanSupplier;
import stub.StubServer;

/**
 * The backend's replacement for the tests: one server per test class loader on a free loopback port, the app
 * pointed at it, the flavor chosen, and a way to wait for answers that come back on the main looper.
 */
public final class Backend {

    private static StubServer server;

    private Backend() {
    }

    /** Starts the replacement once and points the app's base URLs at it; each test picks its flavor. */
    public static synchronized StubServer start(String flavor) throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        useServer(server);
        System.setProperty("flavor", flavor);
        // the singleton keeps a token from an earlier test's session; each test starts signed out
        ApiClient.getInstance().authToken = AppPreferences.getInstance().getString(AppPreferences.Key.auth1);
        return server;
    }

    public static void useServer(StubServer s) {
        String url = "http://127.0.0.1:" + s.port();
        System.setProperty("server", url);
        IntroImages.customerBaseUrl = url + "/";
        IntroImages.sellerBaseUrl = url + "/store/";
        IntroImages.visitorBaseUrl = url + "/visitor/";
    }

    /** Runs the main looper until the condition holds (answers arrive from the network thread). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
