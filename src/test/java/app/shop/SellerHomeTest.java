/*
 * Checks the seller's home on the stub backend: tabs that stay locked until a store is picked for
 * an employee of two stores, a customer's bought item checked by scan or typed code and then used,
 * and both scanners waiting for the camera permission. Scans are fed through Screens.scan and
 * typed codes through the code field. Item states are read back from the server through
 * AppRepository wrapped in load. One test points the client at a stopped StubServer for a check it
 * then cancels, and switches back before scanning again.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.OWNER;
import static testing.Screens.TWO_STORES;
import static testing.Screens.dialog;
import static testing.Screens.gone;
import static testing.Screens.load;
import static testing.Screens.pass;
import static testing.Screens.root;
import static testing.Screens.scan;
import static testing.Screens.selectTab;
import static testing.Screens.sellerHome;
import static testing.Screens.shown;
import static testing.Screens.tap;
import static testing.Screens.tapRow;
import static testing.Screens.type;

import android.Manifest;
import android.content.pm.PackageManager;
import app.repository.AppRepository;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.api.CheckValidateItemOutput;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StubServer;
import testing.Backend;

/**
 * The seller's home: the store picker, the tabs, and checking and using a customer's bought item. (The store
 * auto-pick for a one-store employee is MainActivityTest.sellerHomePicksTheOnlyStore.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SellerHomeTest {

    @Test
    public void tabsNeedAStoreThenShowTheirScreens() throws Exception {
        MainActivity activity = sellerHome(TWO_STORES);
        // With two stores no store is preselected, so getEmployeeStore is null until the picker is
        // used.
        assertEquals(null, AppPreferences.getInstance().getEmployeeStore());
        selectTab(activity, 1);
        // A tab chosen without a store shows a toast and its screen stays closed, which the gone
        // check on its title confirms.
        assertEquals("ابتدا فروشگاه را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(gone(root(activity), "فهرست کالاها"));

        tap(root(activity), "انتخاب فروشگاه");
        tapRow(dialog(), "هایپرمارکت سبز");
        // The picked row's store is saved with its code, 2222222 in the seed.
        assertEquals("2222222", AppPreferences.getInstance().getEmployeeStore().store_code);
        shown(root(activity), "هایپرمارکت سبز");
        // Each tab index opens its own screen: 1 the product list, 2 the history, 3 the account,
        // and 0 back to the scan home.
        selectTab(activity, 1);
        shown(root(activity), "فهرست کالاها");
        selectTab(activity, 2);
        shown(root(activity), "سوابق");
        selectTab(activity, 3);
        shown(root(activity), "حساب کاربری");
        selectTab(activity, 0);
        shown(root(activity), "اسکن کالا");
    }

    @Test
    public void scannedItemIsCheckedThenUsed() throws Exception {
        // Kept so the client can be pointed back at the live server after the cancel.
        StubServer server = Backend.start("seller");
        MainActivity activity = sellerHome(OWNER);
        tap(root(activity), "اسکن");
        // a typed check cancelled while it runs leaves the scanner ready for the next code; it goes to a
        // stopped replacement, so no answer can come before the cancel
        StubServer stopped = StubServer.start(0);
        stopped.stop();
        Backend.useServer(stopped);
        // A 16-digit item code typed into the code field.
        type(root(activity), "کد", "7142039586172035");
        // The submit view is clicked directly; the check it starts goes to the stopped server.
        Backend.findText(root(activity), "ثبت کد").performClick();
        // Back on the latest dialog cancels the running check before any answer can come.
        ShadowDialog.getLatestDialog().onBackPressed();
        Backend.useServer(server);
        // The same code scanned against the live server is still checked and answered, so the
        // cancel left the scanner taking codes.
        scan(root(activity), "7142039586172035");
        shown(root(activity), "این کوپن فعال است");
        tap(root(activity), "فروش ثبت شد");
        tap(dialog(), "صفحه اصلی");
        shown(root(activity), "اسکن کالا");

        // Reads the item's status at store 1111111 from the server; after the sale it must be
        // Used.
        CheckValidateItemOutput after = load(l -> AppRepository.getInstance().checkValidateItem("7142039586172035", "1111111", l));
        assertEquals(CheckValidateItemOutput.Status.Used, after.status);
    }

    @Test
    public void typedCodeOfAUsedOrUnknownItemShowsItInactive() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        tap(root(activity), "اسکن");
        // a scanned code of another length is not a bought item's code: nothing is asked
        scan(root(activity), "12345");
        assertTrue(gone(root(activity), "این کوپن"));
        // a little later, a scanned item's code is asked again
        pass(root(activity), Duration.ofSeconds(3));
        scan(root(activity), "5920384716250381");
        shown(root(activity), "این کوپن فعال نیست");
        // Back to the home and into the scanner again to check the same code through the typed
        // field.
        activity.onBackPressed();
        tap(root(activity), "اسکن");
        type(root(activity), "کد", "5920384716250381");
        tap(root(activity), "ثبت کد");
        shown(root(activity), "این کوپن فعال نیست");
        // an unknown code comes back NotValid with no item
        activity.onBackPressed();
        tap(root(activity), "اسکن");
        type(root(activity), "کد", "9999888877776666");
        tap(root(activity), "ثبت کد");
        shown(root(activity), "این کوپن فعال نیست");
    }

    @Test
    public void scannersWaitForTheCameraPermission() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        // Denying CAMERA on the application shadow makes the scan open a dialog whose confirm
        // leads to the permission request checked below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap(root(activity), "اسکن");
        tap(dialog(), "تایید");
        // The first permission in the last request must be CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver the permission result by itself, so it is passed in by hand
        // with the recorded request code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shown(root(activity), "ثبت کد");
        // the product scan asks too, and opens the product scanner once granted
        activity.onBackPressed();
        // Denied again, since the grant above still holds for the product scanner.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap(root(activity), "اسکن کالا");
        tap(dialog(), "تایید");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The product scanner's order-items header shows only once the grant has been handled.
        shown(root(activity), "اقلام سفارش");
    }
}
