/*
 * Robolectric tests of the customer's account screen, opened from the home that customerHome shows
 * for CUSTOMER. The first test works one family member's access through that member's cell menu
 * and the confirmation dialogs. It checks each step on screen and also against the server's family
 * list, read through accessOf. The second test logs out through the action bar's overflow menu. It
 * checks that the server no longer knows the session's token, and that the restarted activity
 * opens on PhoneLoginFragment.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.CUSTOMER;
import static testing.Screens.customerHome;
import static testing.Screens.dialog;
import static testing.Screens.load;
import static testing.Screens.root;
import static testing.Screens.shown;
import static testing.Screens.shownViews;
import static testing.Screens.tap;
import static testing.Screens.tapRow;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import app.login.PhoneLoginFragment;
import app.repository.AppRepository;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.api.ApiClient;
import ir.alvitia.android.model.FamilyMemberObject;
import ir.alvitia.android.model.api.GetFamilyInfoOutput;
import ir.alvitia.ui.ActionBar.ActionBarMenu;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.marketqr.customer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import testing.Backend;

// a phone's height, so the family list is on screen (the account screen does not scroll)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AccountFragmentTest {

    /**
     * National id of the member whose access the first test changes; accessOf compares it with
     * each member's national_id.
     */
    private static final String MEMBER = "0011111112";

    /**
     * Taps the account row, waits until the text 0011111111 is shown, and returns that view's root
     * view, which the test then searches for the account screen's texts.
     */
    private static View openAccount(MainActivity activity) {
        tapRow(root(activity), "حساب کاربری");
        return shown(root(activity), "0011111111").getRootView();
    }

    /** Opens the menu of the family cell that shows the text and taps one of its items. */
    private static void memberMenu(View root, String member, String item) {
        // Starts at the member's text view and climbs its parents until the subtree holds a shown
        // ActionBarMenuItem, the menu button of that cell.
        View cell = shown(root, member);
        while (shownViews(cell, ActionBarMenuItem.class).isEmpty()) {
            cell = (View) cell.getParent();
        }
        // Clicks the first such item, which is the one nearest the member's text.
        shownViews(cell, ActionBarMenuItem.class).get(0).performClick();
        // The menu opens in a popup window outside root, so the item is looked up in the latest
        // popup the application's shadow recorded.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }

    /**
     * Reads the family from the repository rather than the screen; an id no member has fails the
     * test with an AssertionError carrying that id.
     */
    private static FamilyMemberObject.AccessStatus accessOf(String nationalId) {
        GetFamilyInfoOutput info = load(l -> AppRepository.getInstance().getFamilyInfo(l));
        for (FamilyMemberObject member : info.family_members) {
            if (member.national_id.equals(nationalId)) {
                return member.access_status;
            }
        }
        throw new AssertionError(nationalId);
    }

    @Test
    public void headGrantsAndRevokesAMembersAccess() throws Exception {
        MainActivity activity = customerHome(CUSTOMER);
        View root = openAccount(activity);
        shown(root, "علی احمدی");

        // Granting access asks for a phone number in the dialog's first EditText before the
        // confirmation.
        memberMenu(root, "مریم احمدی", "اعطای دسترسی");
        shownViews(dialog(), EditText.class).get(0).setText("09121111112");
        tap(dialog(), "تایید");
        // The cell's label gets the Pending status title in parentheses, and the server reports
        // the same status.
        shown(root, "مریم احمدی (" + FamilyMemberObject.AccessStatus.Pending.title + ")");
        assertEquals(FamilyMemberObject.AccessStatus.Pending, accessOf(MEMBER));

        // Closes the latest dialog before the next menu is opened on the account screen.
        ShadowDialog.getLatestDialog().dismiss();
        memberMenu(root, "مریم احمدی", "حذف دسترسی");
        tap(dialog(), "تایید");
        // Revoking is polled for rather than asserted at once, because the screen sends the change
        // without waiting.
        Backend.await(() -> accessOf(MEMBER) == FamilyMemberObject.AccessStatus.NoAccess);

        // a member with access: the menu opens the transactions
        memberMenu(root, "سارا احمدی", "تراکنش ها");
        shown(root, "سوپرمارکت امید");
    }

    @Test
    public void logoutEndsTheSessionAndRestartsOnTheLogin() throws Exception {
        MainActivity activity = customerHome(CUSTOMER);
        // The signed-in session's token; the server holds a device entry for it until logout.
        String token = ApiClient.getInstance().authToken;
        assertNotNull(Backend.start("customer").deviceOf(token));
        View root = openAccount(activity);

        // Only the item whose parent is the screen's ActionBarMenu is clicked, so buttons inside
        // the family cells are left alone.
        for (ActionBarMenuItem item : shownViews(root, ActionBarMenuItem.class)) {
            if (item.getParent() instanceof ActionBarMenu) {
                item.performClick();
            }
        }
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), activity.getString(R.string.logout));
        tap(dialog(), "تایید");

        // Logout finishes this activity and starts a new MainActivity; replaying that intent shows
        // where a fresh start lands.
        Backend.await(activity::isFinishing);
        assertNull(Backend.start("customer").deviceOf(token));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(restarted.getFragmentManager().findFragmentById(R.id.frameContainer) instanceof PhoneLoginFragment);
    }
}
