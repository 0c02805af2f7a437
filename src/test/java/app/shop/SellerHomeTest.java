package app.shop;

import static app.shop.SellerScreens.OWNER;
import static app.shop.SellerScreens.TWO_STORES;
import static app.shop.SellerScreens.click;
import static app.shop.SellerScreens.dialog;
import static app.shop.SellerScreens.gone;
import static app.shop.SellerScreens.load;
import static app.shop.SellerScreens.scan;
import static app.shop.SellerScreens.screen;
import static app.shop.SellerScreens.selectTab;
import static app.shop.SellerScreens.shown;
import static app.shop.SellerScreens.start;
import static app.shop.SellerScreens.tap;
import static app.shop.SellerScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import app.repository.AppRepository;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.api.CheckValidateItemOutput;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The seller's home: the store picker, the tabs, and checking and using a customer's bought item. (The store
 * auto-pick for a one-store employee is MainActivityTest.sellerHomePicksTheOnlyStore.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SellerHomeTest {

    @Test
    public void storePickerSetsTheChosenStore() throws Exception {
        MainActivity activity = start(TWO_STORES);
        assertEquals(null, AppPreferences.getInstance().getEmployeeStore());
        click(screen(activity), "انتخاب فروشگاه");
        tap(SellerScreens.rowWith(dialog(), "هایپرمارکت سبز"));
        assertEquals("2222222", AppPreferences.getInstance().getEmployeeStore().store_code);
        shown(screen(activity), "هایپرمارکت سبز");
    }

    @Test
    public void tabsNeedAStoreThenShowTheirScreens() throws Exception {
        MainActivity activity = start(TWO_STORES);
        selectTab(activity, 1);
        assertEquals("ابتدا فروشگاه را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(gone(screen(activity), "فهرست کالاها"));

        click(screen(activity), "انتخاب فروشگاه");
        tap(SellerScreens.rowWith(dialog(), "سوپرمارکت امید"));
        selectTab(activity, 1);
        shown(screen(activity), "فهرست کالاها");
        selectTab(activity, 2);
        shown(screen(activity), "سوابق");
        selectTab(activity, 3);
        shown(screen(activity), "حساب کاربری");
        selectTab(activity, 0);
        shown(screen(activity), "اسکن کالا");
    }

    @Test
    public void scannedItemIsCheckedThenUsed() throws Exception {
        MainActivity activity = start(OWNER);
        click(screen(activity), "اسکن");
        scan(activity, "7142039586172035");
        shown(screen(activity), "این کوپن فعال است");
        click(screen(activity), "فروش ثبت شد");
        click(dialog(), "صفحه اصلی");
        shown(screen(activity), "اسکن کالا");

        CheckValidateItemOutput after = load(l -> AppRepository.getInstance().checkValidateItem("7142039586172035", "1111111", l),
                CheckValidateItemOutput.class);
        assertEquals(CheckValidateItemOutput.Status.Used, after.status);
    }

    @Test
    public void typedCodeOfAUsedOrUnknownItemShowsItInactive() throws Exception {
        MainActivity activity = start(OWNER);
        click(screen(activity), "اسکن");
        // a scanned code of another length is not a bought item's code: nothing is asked
        scan(activity, "12345");
        assertTrue(gone(screen(activity), "این کوپن"));
        type(screen(activity), "کد", "5920384716250381");
        click(screen(activity), "ثبت کد");
        shown(screen(activity), "این کوپن فعال نیست");
        // an unknown code comes back NotValid with no item
        activity.onBackPressed();
        click(screen(activity), "اسکن");
        type(screen(activity), "کد", "9999888877776666");
        click(screen(activity), "ثبت کد");
        shown(screen(activity), "این کوپن فعال نیست");
    }

    @Test
    public void scannersWaitForTheCameraPermission() throws Exception {
        MainActivity activity = start(OWNER);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(screen(activity), "اسکن");
        click(dialog(), "تایید");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shown(screen(activity), "ثبت کد");
        // the product scan asks too, and opens the product scanner once granted
        activity.onBackPressed();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(screen(activity), "اسکن کالا");
        click(dialog(), "تایید");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shown(screen(activity), "اقلام سفارش");
    }
}
