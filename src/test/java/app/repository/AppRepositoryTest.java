/*
 * Checks two AppRepository behaviors against StubServer backends: a cached answer stands in when
 * the server is gone, and a token the server rejects clears the saved session and the loaded main
 * info.
 */
package app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.api.GetVisitorCategoriesOutput;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.StubServer;
import testing.Backend;
import testing.Screens;

@RunWith(RobolectricTestRunner.class)
public class AppRepositoryTest {

    private StubServer server;
    private final AppRepository repository = AppRepository.getInstance();
    private final AppPreferences preferences = AppPreferences.getInstance();

    @Before
    public void setUp() throws Exception {
        server = Backend.start("customer");
    }

    @Test
    public void cachedAnswerIsServedWhenTheServerIsDown() throws Exception {
        // A private server is used so it can be stopped mid-test; the finally block puts the
        // shared server back even when an assertion fails.
        System.setProperty("flavor", "visitor");
        StubServer own = StubServer.start(0);
        Backend.useServer(own);
        try {
            Backend.signIn("989123333333");
            GetVisitorCategoriesOutput first = Screens.load(repository::getVisitorCategories);
            assertTrue(first.categories.size() > 0);
            own.stop();
            GetVisitorCategoriesOutput second = Screens.load(repository::getVisitorCategories);
            // The second load reaches no server, so its matching category count must come from the
            // cache.
            assertEquals(first.categories.size(), second.categories.size());
        } finally {
            Backend.useServer(server);
        }
    }

    @Test
    public void invalidAuthClearsTheSession() {
        // Setting the client's token also writes it to preferences, as the next line checks.
        ApiClient.getInstance().setAuthToken("not-a-session");
        assertEquals("not-a-session", preferences.getString(AppPreferences.Key.auth1));
        repository.getMainInfo(null);
        Backend.await(() -> preferences.getString(AppPreferences.Key.auth1).isEmpty());
        assertEquals("", ApiClient.getInstance().authToken);
        assertNull(repository.mainInfo);
    }
}
