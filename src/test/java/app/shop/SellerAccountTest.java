package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.OWNER;
import static testing.Screens.dialog;
import static testing.Screens.find;
import static testing.Screens.gone;
import static testing.Screens.load;
import static testing.Screens.root;
import static testing.Screens.selectTab;
import static testing.Screens.sellerHome;
import static testing.Screens.shown;
import static testing.Screens.tap;
import static testing.Screens.tapRow;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import app.repository.AppRepository;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.api.GetStoreObjectsOutput;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.alvitia.ui.cells.SearchCell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testing.Backend;

/** The seller's price list, sales history, account, income, cashouts and logout, from the home's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SellerAccountTest {

    /** Opens the shown overflow menu and picks the item with the text. */
    private static void menu(MainActivity activity, String text) throws Exception {
        find(root(activity), ActionBarMenuItem.class, v -> true).performClick();
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    private static long milkPrice() {
        GetStoreObjectsOutput list = load(l -> AppRepository.getInstance().getStoreObjects(InvoiceObject.TypeEnum.General,
                "1111111", null, l));
        return list.objects.stream().filter(o -> o.object_id.equals("6260000000011")).findFirst().get().total_price;
    }

    @Test
    public void priceListEditsAPrice() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 1);
        tapRow(root(activity), "شیر کم‌چرب یک لیتری");
        EditText price = find(dialog(), EditText.class, v -> true);
        price.setText("47000");
        tap(dialog(), "تایید");
        Backend.await(() -> milkPrice() == 47000);
        assertTrue(gone(root(activity), "ایجاد کالا"));
    }

    @Test
    public void salesHistoryOpensAnOrder() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 2);
        assertNull(find(root(activity), SearchCell.class, v -> true));
        tap(root(activity), "100000000001");
        shown(dialog(), "جزئیات خرید");
        shown(dialog(), "برنج");
    }

    @Test
    public void accountShowsEmployeeStoreAndIncome() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 3);
        shown(root(activity), "تهران، خیابان ملاصدرا، پلاک ۱۲");
        shown(root(activity), "حسن مرادی");
        View income = find(root(activity), app.coupon.IncomeCardView.class, v -> true);
        income.performClick();
        shown(dialog(), "خرید با اعتبار یارانه");
    }

    @Test
    public void cashoutsAreListed() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 3);
        menu(activity, "تراکنش ها");
        shown(root(activity), "تسویه هفتگی");
    }

    @Test
    public void logoutRestartsOnTheLoginScreens() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 3);
        menu(activity, "خروج از حساب");
        tap(dialog(), "تایید");
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", AppPreferences.getInstance().getString(AppPreferences.Key.auth1));
    }
}
