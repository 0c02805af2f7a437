package app.shop;

import static app.shop.SellerScreens.OWNER;
import static app.shop.SellerScreens.click;
import static app.shop.SellerScreens.dialog;
import static app.shop.SellerScreens.find;
import static app.shop.SellerScreens.gone;
import static app.shop.SellerScreens.load;
import static app.shop.SellerScreens.screen;
import static app.shop.SellerScreens.selectTab;
import static app.shop.SellerScreens.shown;
import static app.shop.SellerScreens.start;
import static app.shop.SellerScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.repository.AppRepository;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.api.GetStoreObjectsOutput;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.alvitia.ui.cells.SearchCell;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testing.Backend;

/** The seller's price list, sales history, account, income, cashouts and logout, from the home's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SellerAccountTest {

    /** Opens the shown overflow menu and picks the item with the text. */
    private static void menu(MainActivity activity, String text) throws Exception {
        ActionBarMenuItem item = find(screen(activity), ActionBarMenuItem.class, v -> true);
        item.performClick();
        Field field = ActionBarMenuItem.class.getDeclaredField("popupLayout");
        field.setAccessible(true);
        LinearLayout popup = (LinearLayout) field.get(item);
        TextView entry = null;
        for (int i = 0; i < popup.getChildCount(); i++) {
            if (((TextView) popup.getChildAt(i)).getText().toString().equals(text)) {
                entry = (TextView) popup.getChildAt(i);
            }
        }
        entry.performClick();
        Backend.await(() -> true);
    }

    @Test
    public void priceListEditsAPrice() throws Exception {
        MainActivity activity = start(OWNER);
        selectTab(activity, 1);
        tap(SellerScreens.rowWith(screen(activity), "شیر کم‌چرب یک لیتری"));
        EditText price = find(dialog(), EditText.class, v -> true);
        price.setText("47000");
        click(dialog(), "تایید");
        Backend.await(() -> true);

        GetStoreObjectsOutput list = load(l -> AppRepository.getInstance().getStoreObjects(InvoiceObject.TypeEnum.General,
                "1111111", null, l), GetStoreObjectsOutput.class);
        InvoiceObject milk = list.objects.stream().filter(o -> o.object_id.equals("6260000000011")).findFirst().get();
        assertEquals(47000, milk.total_price);
        assertTrue(gone(screen(activity), "ایجاد کالا"));
    }

    @Test
    public void salesHistoryOpensAnOrder() throws Exception {
        MainActivity activity = start(OWNER);
        selectTab(activity, 2);
        assertNull(find(screen(activity), SearchCell.class, v -> true));
        click(screen(activity), "100000000001");
        shown(dialog(), "جزئیات خرید");
        shown(dialog(), "برنج");
    }

    @Test
    public void accountShowsEmployeeStoreAndIncome() throws Exception {
        MainActivity activity = start(OWNER);
        selectTab(activity, 3);
        shown(screen(activity), "تهران، خیابان ملاصدرا، پلاک ۱۲");
        shown(screen(activity), "حسن مرادی");
        View income = find(screen(activity), app.coupon.IncomeCardView.class, v -> true);
        income.performClick();
        shown(dialog(), "خرید با اعتبار یارانه");
    }

    @Test
    public void cashoutsAreListed() throws Exception {
        MainActivity activity = start(OWNER);
        selectTab(activity, 3);
        menu(activity, "تراکنش ها");
        shown(screen(activity), "تسویه هفتگی");
    }

    @Test
    public void logoutRestartsOnTheLoginScreens() throws Exception {
        MainActivity activity = start(OWNER);
        selectTab(activity, 3);
        menu(activity, "خروج از حساب");
        click(dialog(), "تایید");
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", AppPreferences.getInstance().getString(AppPreferences.Key.auth1));
    }
}
