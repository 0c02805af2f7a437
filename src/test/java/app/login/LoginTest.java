/*
 * Drives the customer login flow end to end under Robolectric against a StubServer backend. Each
 * test starts signed out on phone entry and works the fragment currently in frameContainer by
 * typing into and clicking its views. It uses Backend.await for screens, toasts or server state
 * that arrive asynchronously. Codes are read back from the server by phone number. Sign-in is
 * judged by the stored token and profile and by a second MainActivity that shows the user's name.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import app.repository.AppRepository;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import ir.alvitia.android.ApplicationLoader;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.UserObject;
import ir.marketqr.customer.R;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stub.StubServer;
import testing.Backend;

/**
 * The login screens from the program's start: phone entry, aux data, code entry, resend, edit phone and SMS auto-fill.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer server;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void startSignedOut() throws Exception {
        // A customer-flavor backend is started before each test, then MainActivity is created and
        // resumed, and the test waits for phone entry.
        server = Backend.start("customer");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Backend.await(() -> shown() instanceof PhoneLoginFragment);
    }

    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /**
     * setText goes through the field's text watchers as typing would, which is what lets the code
     * field submit itself once full.
     */
    private void type(int id, String text) {
        ((EditText) shown().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        shown().getView().findViewById(id).performClick();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** Types the phone, asks for a code and waits for the code screen. */
    private CodeVerificationFragment codeScreen(String phone) {
        type(R.id.editTextPhone, phone);
        click(R.id.textViewPhoneLogin);
        Backend.await(() -> shown() instanceof CodeVerificationFragment);
        return (CodeVerificationFragment) shown();
    }

    private void assertSignedInAndHomeShows() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Sign-in shows up as a new MainActivity being started while the current one finishes.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String token = AppPreferences.getInstance().getString(AppPreferences.Key.auth1);
        // The token saved in preferences must belong to a device the server registered with app
        // version MA_1.0, and the saved user profile must carry the normalized phone.
        assertEquals("MA_1.0", server.deviceOf(token).get("app_version").getAsString());
        String profile = activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getString("user", "");
        assertEquals("989121111111", ApplicationLoader.getGson().fromJson(profile, UserObject.class).phone);

        // The started intent is replayed as a second activity, which must load main info and then
        // show the user's name somewhere in its view tree.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Backend.await(() -> AppRepository.getInstance().mainInfo != null);
        String name = AppRepository.getInstance().mainInfo.name;
        Backend.await(() -> Backend.findText(home.getWindow().getDecorView(), name) != null);
    }

    @Test
    public void phoneEntryChecksTheNumberThenAsksForACode() {
        // Clicking with an empty field, then with 0812111111, gives the same toast both times and
        // keeps phone entry on screen.
        click(R.id.textViewPhoneLogin);
        assertEquals(string(R.string.enterPhoneCorrectly), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(R.id.editTextPhone, "0812111111");
        click(R.id.textViewPhoneLogin);
        assertEquals(string(R.string.enterPhoneCorrectly), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof PhoneLoginFragment);

        // Persian digits, as a Persian keyboard types them
        CodeVerificationFragment code = codeScreen("۰۹۱۲۱۱۱۱۱۱۱");
        // The server was asked for a code for 989121111111 while the screen shows 09121111111: the
        // digits are converted and the leading 0 becomes 98.
        assertNotNull(server.lastCode("989121111111"));
        assertNotNull(Backend.findText(code.getView(), "09121111111"));
    }

    @Test
    public void auxDataIsAskedForThenTheCodeScreen() {
        type(R.id.editTextPhone, "09124444444");
        click(R.id.textViewPhoneLogin);
        Backend.await(() -> shown() instanceof AuxDataFragment);
        EditText aux = shown().getView().findViewById(R.id.editTextPersonalID);
        assertEquals("کد ملی", aux.getHint().toString());

        // Three bad inputs give three rejections: empty gives EmptyAuxData, 00222 gives
        // enterAuxDataCorrectly at once, and the ten-digit 0022222229 gives the same toast only
        // after an await, with no code sent to the number.
        click(R.id.textViewLogin);
        assertEquals(string(R.string.EmptyAuxData), ShadowToast.getTextOfLatestToast());
        type(R.id.editTextPersonalID, "00222");
        click(R.id.textViewLogin);
        assertEquals(string(R.string.enterAuxDataCorrectly), ShadowToast.getTextOfLatestToast());
        // Resetting here makes the await below wait for a fresh toast instead of seeing the one
        // already shown.
        ShadowToast.reset();
        type(R.id.editTextPersonalID, "0022222229");
        click(R.id.textViewLogin);
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.enterAuxDataCorrectly), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCode("989124444444"));

        type(R.id.editTextPersonalID, "0022222221");
        click(R.id.textViewLogin);
        Backend.await(() -> shown() instanceof CodeVerificationFragment);
        assertNotNull(server.lastCode("989124444444"));
        assertEquals("0022222221", AppPreferences.getInstance().getString(AppPreferences.Key.lastEnteredPersonalId));
    }

    @Test
    public void leavingWhileTheAuxCodeIsAskedForIsQuiet() {
        type(R.id.editTextPhone, "09124444444");
        click(R.id.textViewPhoneLogin);
        Backend.await(() -> shown() instanceof AuxDataFragment);
        type(R.id.editTextPersonalID, "0022222221");
        click(R.id.textViewLogin);
        // The activity is torn down while the code request is in flight; the test passes if the
        // late answer and the second that follows raise nothing.
        controller.pause().stop().destroy();
        Backend.await(() -> server.lastCode("989124444444") != null);
        // the answer comes in after the screen is gone
        long until = System.currentTimeMillis() + 1000;
        Backend.await(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void codeEntrySubmitsAtItsLengthAndSignsIn() {
        codeScreen("09121111111");
        String right = server.lastCode("989121111111");
        assertEquals(5, right.length());

        type(R.id.editTextCode, right.substring(0, 3));
        click(R.id.textViewLogin);
        assertEquals(string(R.string.enterCodeCorrectly), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The wrong code differs only in its first digit, raised by one modulo 10: 40213 becomes
        // 50213 and 90213 becomes 00213, keeping the length at 5 so it is submitted without a
        // click.
        String wrong = (char) ('0' + (right.charAt(0) - '0' + 1) % 10) + right.substring(1);
        type(R.id.editTextCode, wrong);
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(string(R.string.CodeIsInvalide), ShadowToast.getTextOfLatestToast());
        // A rejected code leaves no auth token stored.
        assertEquals("", AppPreferences.getInstance().getString(AppPreferences.Key.auth1));

        type(R.id.editTextCode, right);
        Backend.await(() -> activity.isFinishing());
        assertSignedInAndHomeShows();
    }

    @Test
    public void resendAfterTheTimerSendsANewCode() {
        CodeVerificationFragment first = codeScreen("09121111111");
        String firstHash = first.getArguments().getString(CodeVerificationFragment.PHONE_CODE_HASH);
        TextView timer = first.getView().findViewById(R.id.textViewTimer);
        assertFalse(timer.isClickable());

        // Advancing the main looper by 61 seconds lets the resend countdown finish without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(timer.isClickable());
        timer.performClick();
        // The await needs a different fragment instance, since the old code screen is itself a
        // CodeVerificationFragment.
        Backend.await(() -> shown() != first && shown() instanceof CodeVerificationFragment);
        String secondHash = shown().getArguments().getString(CodeVerificationFragment.PHONE_CODE_HASH);
        // A new code request gives a new hash in the fragment's arguments.
        assertNotEquals(firstHash, secondHash);

        type(R.id.editTextCode, server.lastCode("989121111111"));
        Backend.await(() -> activity.isFinishing());
        assertTrue(AppPreferences.getInstance().getString(AppPreferences.Key.auth1).length() > 0);
    }

    @Test
    public void editPhoneGoesBackToPhoneEntry() {
        codeScreen("09121111111");
        click(R.id.textViewEditPhone);
        Backend.await(() -> shown() instanceof PhoneLoginFragment);
        // A +98 number is accepted too and is shown on the code screen as typed.
        CodeVerificationFragment code = codeScreen("+989121111111");
        assertNotNull(Backend.findText(code.getView(), "+989121111111"));
    }

    @Test
    public void smsFromTheRetrieverFillsAndSubmitsTheCode() {
        CodeVerificationFragment code = codeScreen("09121111111");
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // The message carries the current code for the phone, and the code field must end up
        // holding exactly that code.
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> کد ورود: " + server.lastCode("989121111111") + "\nFA+9qCX9VSu");
        // Robolectric delivers to a receiver registered with a broadcast permission only what is sent with it
        activity.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        Backend.await(() -> activity.isFinishing());
        assertEquals(server.lastCode("989121111111"), ((EditText) code.getView().findViewById(R.id.editTextCode)).getText().toString());
        assertSignedInAndHomeShows();
    }
}
