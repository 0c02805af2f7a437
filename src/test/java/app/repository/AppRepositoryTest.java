package app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.LoadListener;
import ir.alvitia.android.model.MainInfo;
import ir.alvitia.android.model.api.GetVisitorCategoriesOutput;
import ir.alvitia.android.model.api.LogoutOutput;
import ir.alvitia.android.model.api.SendCodeOutput;
import ir.alvitia.android.model.api.SignInOutput;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.StubServer;
import testing.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppRepositoryTest {

    private static final String PHONE = "989121111111";
    private StubServer server;
    private final AppRepository repository = AppRepository.getInstance();
    private final AppPreferences preferences = AppPreferences.getInstance();

    @Before
    public void setUp() throws Exception {
        server = Backend.start("customer");
    }

    static class Result<T> implements LoadListener<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        volatile boolean done;

        @Override
        public void onDidLoad(T result) {
            value.set(result);
            done = true;
        }

        @Override
        public void onError(Exception e) {
            error.set(e);
            done = true;
        }

        T get() {
            Backend.await(() -> done);
            return value.get();
        }
    }

    private SignInOutput signIn(String code) {
        Result<SendCodeOutput> sent = new Result<>();
        repository.sendCode(PHONE, null, sent);
        SendCodeOutput output = sent.get();
        assertEquals(SendCodeOutput.Status.OK, output.status);
        Result<SignInOutput> signedIn = new Result<>();
        repository.signIn(PHONE, output.phone_code_hash, code == null ? server.lastCode(PHONE) : code, signedIn);
        return signedIn.get();
    }

    private String signInVisitor(StubServer visitorServer) {
        String phone = "989123333333";
        Result<SendCodeOutput> sent = new Result<>();
        repository.sendCode(phone, null, sent);
        Result<SignInOutput> signedIn = new Result<>();
        repository.signIn(phone, sent.get().phone_code_hash, visitorServer.lastCode(phone), signedIn);
        return signedIn.get().auth;
    }

    @Test
    public void signInWithTheTextedCodeStoresTokenAndProfile() {
        SignInOutput output = signIn(null);
        assertEquals(SignInOutput.StatusEnum.OK, output.status);
        assertEquals(output.auth, preferences.getString(AppPreferences.Key.auth1));
        String user = RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", 0).getString("user", "");
        assertTrue(user.contains(output.user.national_id));
    }

    @Test
    public void wrongCodeIsInvalidAndStoresNoToken() {
        SignInOutput output = signIn("00000");
        assertEquals(SignInOutput.StatusEnum.CodeIsInvalid, output.status);
        assertEquals("", preferences.getString(AppPreferences.Key.auth1));
    }

    @Test
    public void signInRegistersTheDevice() throws Exception {
        signIn(null);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Backend.await(() -> token.equals(preferences.getString(AppPreferences.Key.lastFireBaseTokenRegistered)));
        assertEquals("MA_1.0", server.deviceOf(preferences.getString(AppPreferences.Key.auth1)).get("app_version").getAsString());
    }

    @Test
    public void cachedAnswerIsServedWhenTheServerIsDown() throws Exception {
        System.setProperty("flavor", "visitor");
        StubServer own = StubServer.start(0);
        Backend.useServer(own);
        try {
            signInVisitor(own);
            Result<GetVisitorCategoriesOutput> first = new Result<>();
            repository.getVisitorCategories(first);
            assertTrue(first.get().categories.size() > 0);
            own.stop();
            Result<GetVisitorCategoriesOutput> second = new Result<>();
            repository.getVisitorCategories(second);
            assertEquals(first.get().categories.size(), second.get().categories.size());
        } finally {
            Backend.useServer(server);
        }
    }

    @Test
    public void invalidAuthClearsTheSession() {
        ApiClient.getInstance().setAuthToken("not-a-session");
        assertEquals("not-a-session", preferences.getString(AppPreferences.Key.auth1));
        Result<MainInfo> info = new Result<>();
        repository.getMainInfo(info);
        Backend.await(() -> preferences.getString(AppPreferences.Key.auth1).isEmpty());
        assertEquals("", ApiClient.getInstance().authToken);
        assertNull(repository.mainInfo);
    }

    @Test
    public void logoutEndsTheSessionOnBothSides() {
        String token = signIn(null).auth;
        Result<LogoutOutput> out = new Result<>();
        repository.logout(out);
        assertNotNull(out.get());
        assertEquals("", preferences.getString(AppPreferences.Key.auth1));
        assertNull(server.deviceOf(token));
    }
}
