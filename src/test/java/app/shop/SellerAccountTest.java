/*
 * Drives the seller's home under Robolectric against the stub backend to check the price list,
 * sales history, account card, cashouts and logout, with each test starting from sellerHome.
 * Screens are reached by tab index and driven by visible texts. Server-side effects are read back
 * through AppRepository calls wrapped in load, and Backend.await polls until an asynchronous save
 * shows there. The history retry test points the client at a stopped StubServer and swaps RxJava's
 * computation scheduler for a TestScheduler so the client's retries can be run out quickly, then
 * resets the handler in finally.
 */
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
import static testing.Screens.pass;
import static testing.Screens.root;
import static testing.Screens.selectTab;
import static testing.Screens.sellerHome;
import static testing.Screens.shown;
import static testing.Screens.shownViews;
import static testing.Screens.tap;
import static testing.Screens.tapRow;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.coupon.ProgressRetryView;
import app.repository.AppRepository;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.AppPreferences;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.api.GetStoreObjectsOutput;
import ir.alvitia.ui.ActionBar.ActionBarMenuItem;
import ir.alvitia.ui.Components.RecyclerListView;
import ir.alvitia.ui.cells.SearchCell;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stub.StubServer;
import testing.Backend;

/** The seller's price list, sales history, account, income, cashouts and logout, from the home's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SellerAccountTest {

    /** Opens the shown overflow menu and picks the item with the text. */
    private static void menu(MainActivity activity, String text) throws Exception {
        // The predicate accepts any view, so the item clicked is whichever ActionBarMenuItem find
        // returns first in the tree.
        find(root(activity), ActionBarMenuItem.class, v -> true).performClick();
        // The click shows a popup window, which Robolectric records on the application's shadow;
        // its content view holds the item texts tapped here.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    /**
     * Reads the MILK product's price from the server for store code 1111111 with no page cursor;
     * get() throws NoSuchElementException if barcode 6260000000011 is not in the returned list.
     */
    private static long milkPrice() {
        GetStoreObjectsOutput list = load(l -> AppRepository.getInstance().getStoreObjects(InvoiceObject.TypeEnum.General,
                "1111111", null, l));
        return list.objects.stream().filter(o -> o.object_id.equals("6260000000011")).findFirst().get().total_price;
    }

    @Test
    public void priceListEditsAPrice() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        // the tab is left and shown again before its first page is in: the list holds that page once
        TabLayout tabs = find(root(activity), TabLayout.class, t -> true);
        // Tab 1 is chosen, left for tab 2 and chosen again with no looper time in between, so its
        // first load is still running when it is shown the second time.
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        tabs.getTabAt(1).select();
        shown(root(activity), "شیر کم‌چرب یک لیتری");
        // A further second lets any second copy of the page arrive before the rows are counted;
        // without it a duplicate could land after the assertion.
        pass(root(activity), Duration.ofSeconds(1));
        // Counts visible TextViews whose text is exactly the product name; a count of 1 means the
        // page was bound once.
        assertEquals(1, shownViews(root(activity), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("شیر کم‌چرب یک لیتری")).count());
        tapRow(root(activity), "شیر کم‌چرب یک لیتری");
        // The price dialog's only or first EditText is taken as the price field.
        EditText price = find(dialog(), EditText.class, v -> true);
        price.setText("47000");
        tap(dialog(), "تایید");
        // The save is asynchronous, so the test polls the server's stored price rather than the
        // screen.
        Backend.await(() -> milkPrice() == 47000);
        assertTrue(gone(root(activity), "ایجاد کالا"));
    }

    @Test
    public void priceListPagesOn() throws Exception {
        // Appends 21 copies of the first store's first object, with ids 626000010001 to
        // 6260000100021 and names numbered 1 to 21, to push the list past its first page.
        MainActivity activity = SellerSaleTest.sellerHomeOn(seed -> SellerSaleTest.copyObjects(seed, 0, 21, "62600001000", "کالای "));
        selectTab(activity, 1);
        RecyclerListView list = find(root(activity), RecyclerListView.class, v -> true);
        // Up to 100 rounds of a 1000 px scroll and 100 ms of looper time, so each next-page
        // request can finish and bind, until the name of copy 21 exists in the tree.
        for (int i = 0; i < 100 && Backend.findText(root(activity), "کالای 21") == null; i++) {
            list.scrollBy(0, 1000);
            pass(root(activity), Duration.ofMillis(100));
        }
        shown(root(activity), "کالای 21");
    }

    @Test
    public void salesHistoryOpensAnOrder() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        // offline, once the call's own retries are used up, the list offers a retry, which loads it when the server
        // answers again
        StubServer server = Backend.start("seller");
        // Started and stopped at once, so every call sent to it fails.
        StubServer offline = StubServer.start(0);
        offline.stop();
        Backend.useServer(offline);
        TestScheduler clock = new TestScheduler();
        // Every computation scheduler RxJava hands out becomes this TestScheduler, so the client's
        // retry delays only pass when the loop advances it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            selectTab(activity, 2);
            // Each round advances 20 seconds of virtual time and 100 ms of looper time, for at
            // most 100 rounds, until a ProgressRetryView with a click listener appears.
            for (int i = 0; i < 100 && find(root(activity), ProgressRetryView.class, View::hasOnClickListeners) == null; i++) {
                clock.advanceTimeBy(20, TimeUnit.SECONDS);
                pass(root(activity), Duration.ofMillis(100));
            }
        } finally {
            // Reset in finally so a failing assertion does not leave later tests on the virtual
            // clock.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        // The live server is back before the click, so the reload the retry starts can succeed.
        Backend.useServer(server);
        find(root(activity), ProgressRetryView.class, View::hasOnClickListeners).performClick();
        assertNull(find(root(activity), SearchCell.class, v -> true));
        // Tapping an order's track id opens its detail dialog with the order's lines.
        tap(root(activity), "100000000001");
        shown(dialog(), "جزئیات خرید");
        shown(dialog(), "برنج");
    }

    @Test
    public void salesHistoryShownAgainStartsFromItsFirstPage() throws Exception {
        MainActivity activity = SellerSaleTest.sellerHomeOn(seed -> {
            // Adds 21 copies of the first seeded order, all one day old, with track ids
            // 100000000100 + i, that is 100000000101 to 100000000121, so the history runs past its
            // first page.
            JsonArray orders = seed.getAsJsonArray("orders");
            for (int i = 1; i <= 21; i++) {
                JsonObject copy = orders.get(0).getAsJsonObject().deepCopy();
                copy.addProperty("order_track_id", String.valueOf(100000000100L + i));
                copy.addProperty("days_ago", 1);
                orders.add(copy);
            }
        });
        selectTab(activity, 2);
        // The copy with the highest track id, 100000000121, must be on screen once the first page
        // is in.
        shown(root(activity), "100000000121");
        // the end of the first page asks for the next; the tab is left and shown again while that runs
        find(root(activity), RecyclerListView.class, v -> true).scrollBy(0, 100000);
        TabLayout tabs = find(root(activity), TabLayout.class, t -> true);
        // Tab 3 then tab 2 again, with no looper time between, while the next-page load is still
        // running.
        tabs.getTabAt(3).select();
        tabs.getTabAt(2).select();
        pass(root(activity), Duration.ofSeconds(1));
        // After the wait the same first-page row is on screen again.
        shown(root(activity), "100000000121");
    }

    @Test
    public void accountShowsEmployeeStoreAndIncome() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 3);
        shown(root(activity), "تهران، خیابان ملاصدرا، پلاک ۱۲");
        shown(root(activity), "حسن مرادی");
        // The income card is found by its class, since it is tapped as a whole rather than by a
        // text.
        View income = find(root(activity), app.coupon.IncomeCardView.class, v -> true);
        income.performClick();
        shown(dialog(), "خرید با اعتبار یارانه");
    }

    @Test
    public void cashoutsAreListed() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 3);
        // Opens the account screen's overflow menu and picks the cashouts entry by its text.
        menu(activity, "تراکنش ها");
        shown(root(activity), "تسویه هفتگی");
    }

    @Test
    public void logoutRestartsOnTheLoginScreens() throws Exception {
        MainActivity activity = sellerHome(OWNER);
        selectTab(activity, 3);
        menu(activity, "خروج از حساب");
        tap(dialog(), "تایید");
        // Logout starts the next activity asynchronously; peek leaves the intent queued so
        // getNextStartedActivity below can take it.
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // After logout the stored auth1 value reads back as an empty string.
        assertEquals("", AppPreferences.getInstance().getString(AppPreferences.Key.auth1));
    }
}
