/*
 * Builds MainActivity under Robolectric after starting the test backend with a named role, and
 * checks where each role lands. With nobody signed in it opens on phone login. A seller lands on a
 * home that settles on the seller's store code 1111111 and shows its name. A visitor lands on a
 * home offering its add and list entries. Each test starts the backend, and signs in where it
 * needs to, before start() builds the activity, so the activity's first screen reflects that role.
 */
package ir.alvitia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import app.login.PhoneLoginFragment;
import ir.alvitia.android.helper.AppPreferences;
import ir.marketqr.customer.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testing.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the activity through its full setup, then makes one await call whose condition already
     * holds before handing the activity back to the test.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> true);
        return activity;
    }

    @Test
    public void withoutTokenStartsOnPhoneLogin() throws Exception {
        Backend.start("customer");
        MainActivity activity = start();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.frameContainer);
        assertTrue(shown instanceof PhoneLoginFragment);
    }

    @Test
    public void sellerHomePicksTheOnlyStore() throws Exception {
        Backend.start("seller");
        Backend.signIn("989122222222");
        MainActivity activity = start();
        // The seller's store is set after the activity starts, so the test waits for the
        // preference to be filled before reading its code and name.
        Backend.await(() -> AppPreferences.getInstance().getEmployeeStore() != null);
        assertEquals("1111111", AppPreferences.getInstance().getEmployeeStore().store_code);
        String storeName = AppPreferences.getInstance().getEmployeeStore().name;
        Backend.await(() -> Backend.findText(activity.getWindow().getDecorView(), storeName) != null);
    }

    @Test
    public void visitorHomeOffersAddAndList() throws Exception {
        Backend.start("visitor");
        Backend.signIn("989123333333");
        MainActivity activity = start();
        assertNotNull(Backend.findText(activity.getWindow().getDecorView(), "افزودن فروشگاه"));
        assertNotNull(Backend.findText(activity.getWindow().getDecorView(), "لیست فروشگاه ها"));
    }
}
