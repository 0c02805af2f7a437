/*
 * Robolectric tests of the customer's jobs on MainActivity: the home card and tour, the wallet
 * sheet, the purchase token, item lists, the cart, checkout and bought items. setUp starts the
 * customer stub from its seed and signs CUSTOMER in. Each test first seeds state straight through
 * AppRepository, such as cart lines, paid carts, or seller calls made through asSeller. It then
 * drives the screens by their texts from home(), and checks the outcome both on screen and by
 * reading the server again. root() searches a showing dialog before the activity, so lookups
 * follow the flow into dialogs and sheets.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.CUSTOMER;
import static testing.Screens.OWNER;
import static testing.Screens.dialog;
import static testing.Screens.gone;
import static testing.Screens.load;
import static testing.Screens.pass;
import static testing.Screens.root;
import static testing.Screens.rowWith;
import static testing.Screens.shown;
import static testing.Screens.shownViews;
import static testing.Screens.tap;
import static testing.Screens.tapRow;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.coupon.KeyValueRowView;
import app.coupon.ProgressRetryView;
import app.repository.AppRepository;
import app.support.FormatUtils;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.PhoneDigitUtils;
import ir.alvitia.android.model.BoughtCouponObject;
import ir.alvitia.android.model.BoughtProductObject;
import ir.alvitia.android.model.CartItemObject;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.MainInfo;
import ir.alvitia.android.model.api.ActionCouponToCartOutput;
import ir.alvitia.android.model.api.ActionProductToCartOutput;
import ir.alvitia.android.model.api.BuyCartOutput;
import ir.alvitia.android.model.api.ConfirmPaymentOutput;
import ir.alvitia.android.model.api.CreateInvoiceOutput;
import ir.alvitia.android.model.api.GetBoughtCouponListOutput;
import ir.alvitia.android.model.api.GetBoughtProductListOutput;
import ir.alvitia.android.model.api.GetCartItemsOutput;
import ir.alvitia.android.model.api.GetPaymentOptionOutput;
import ir.alvitia.android.model.api.GetUserTokenOutput;
import ir.alvitia.android.model.api.GetWalletStatusOutput;
import ir.alvitia.android.model.api.UseItemOutput;
import ir.marketqr.customer.R;
import java.time.Duration;
import java.util.ArrayList;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StubServer;
import testing.Backend;
import testing.Screens;

/**
 * The customer's shop jobs, each from the home that MainActivity shows after sign-in, against a replacement
 * started from the seed for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CustomerShopTest {

    /**
     * Seed ids: the 62b0a1 ones are put in the cart with actionCouponToCart and the 62b0a2 ones
     * with actionProductToCart.
     */
    private static final String MILK = "62b0a1000000000000000001";
    private static final String CHEESE = "62b0a1000000000000000002";
    private static final String OIL = "62b0a2000000000000000001";
    private static final String BEANS = "62b0a2000000000000000002";
    /**
     * Text of the cart bar at the bottom of list screens; the bar's parent holds the count badge
     * as child 2.
     */
    private static final String CART_BAR = "دریافت کالابرگ";
    /**
     * Started anew in setUp; the offline tests point Backend at a server of their own and must
     * point it back here afterwards.
     */
    private StubServer server;
    private MainActivity activity;
    /**
     * Kept so tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private final AppRepository repository = AppRepository.getInstance();

    @Before
    public void setUp() throws Exception {
        // Every test starts from the seed, with its wallet of 3,280,000.
        server = Backend.start("customer");
        Backend.signIn(CUSTOMER);
    }

    // ---- helpers ----

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog no longer counts, so lookups fall back to the activity's decor
        // view.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Lets the answers of requests already sent come in. */
    private void settle() {
        // Polls until one second of wall-clock time passes, so answers arriving on other threads
        // can be handled; it checks nothing on screen.
        long until = System.currentTimeMillis() + 1000;
        Backend.await(() -> System.currentTimeMillis() > until);
    }

    /** The count badge of the cart bar shown at the bottom of a list screen. */
    private String cartBadge() {
        ViewGroup bar = (ViewGroup) shown(root(), CART_BAR).getParent();
        // Child 2 is taken to be the badge, so this breaks if the bar's children change order.
        return ((TextView) bar.getChildAt(2)).getText().toString();
    }

    private MainInfo startHome() {
        // setup() takes the activity through create, start and resume; the waits then ensure
        // mainInfo came from the server and the name is drawn before anything is counted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Backend.await(() -> repository.mainInfo != null);
        Backend.await(() -> Backend.findText(root(), repository.mainInfo.name) != null);
        return repository.mainInfo;
    }

    /** Goes through the first-run tour; returns how many steps it showed. */
    private int tour() {
        int steps = 0;
        // The tour starts only after layout, so a pass and a second of main-looper time come
        // first.
        pass(root(), Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each showing AlertDialog is one step: its positive button is clicked and counted, and
        // the looper is given another second for the next step to appear.
        while (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            steps++;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return steps;
    }

    /** The home as a signed-in customer sees it, past the tour. */
    private MainInfo home() {
        startHome();
        tour();
        return repository.mainInfo;
    }

    private long balance() {
        // Reads the balance from the server, not from the screen.
        GetWalletStatusOutput wallet = load(repository::getVisitorWalletStatus);
        return wallet.wallet_amount;
    }

    private ArrayList<CartItemObject> cart() {
        GetCartItemsOutput output = load(repository::getCartItems);
        return output.cart_items;
    }

    private int cartCount(String id) {
        for (CartItemObject line : cart()) {
            // A line is a coupon when coupon_info is set, else a product. No matching line counts
            // as 0, so awaiting 1 also covers a first add.
            String lineId = line.coupon_info != null ? line.coupon_info.coupon_info_id : line.product_info.product_id;
            if (lineId.equals(id)) {
                return line.count;
            }
        }
        return 0;
    }

    private ArrayList<BoughtCouponObject> coupons(BoughtCouponObject.StatusEnum status) {
        // Both bought lists are read from the server, filtered by status.
        GetBoughtCouponListOutput output = load(l -> repository.getBoughtCouponList(status, null, l));
        return output.coupons;
    }

    private ArrayList<BoughtProductObject> products(BoughtCouponObject.StatusEnum status) {
        GetBoughtProductListOutput output = load(l -> repository.getBoughtProductList(status, null, l));
        return output.products;
    }

    /** Does a step as the seller of store 1111111, then signs the customer in again. */
    private void asSeller(Runnable step) {
        // The flavor property makes OWNER sign in as a seller; it is set back before CUSTOMER
        // signs in again, so later calls go out as the customer.
        System.setProperty("flavor", "seller");
        Backend.signIn(OWNER);
        step.run();
        System.setProperty("flavor", "customer");
        Backend.signIn(CUSTOMER);
    }

    // ---- jobs ----

    @Test
    public void homeShowsNameCreditRingCartCountAndTheTourOnce() {
        // Two milk coupons are put in the cart before the home opens, so the badge reads 2.
        Screens.<ActionCouponToCartOutput>load(l -> repository.actionCouponToCart(MILK, 2, l));
        MainInfo info = startHome();
        assertEquals("علی احمدی", info.name);
        assertNotNull(Backend.findText(root(), FormatUtils.formatCredit(3280000)));
        // 3,280,000 left of 5,000,000
        assertNotNull(Backend.findText(root(), "%65"));
        ViewGroup bar = (ViewGroup) Backend.findText(root(), CART_BAR).getParent();
        assertEquals("2", ((TextView) bar.getChildAt(2)).getText().toString());
        // the name shows inside its row, left of the row's title
        TextView name = Backend.findText(root(), "(" + info.name + ")");
        assertTrue(name.getLeft() >= 0 && name.getRight() <= ((KeyValueRowView) name.getParent()).titleView.getLeft());
        // and the title shows clear of the row's icon
        assertTrue(((KeyValueRowView) name.getParent()).titleView.getRight() <= ((KeyValueRowView) name.getParent()).iconView.getLeft());

        // The tour starts once the card and the buttons are drawn: the credit, the token, the history, the stores.
        assertEquals(4, tour());
        // A second run finds no dialog, because the tour shows only once.
        assertEquals(0, tour());
    }

    @Test
    public void creditDetailsSheetShowsTheWallet() {
        home();
        tap(root(), "جزئیات بیشتر");
        // The details open as a dialog, so root() now searches the sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        shown(root(), "موجودی فعلی من :");
        shown(root(), FormatUtils.formatCredit(3280000));
        shown(root(), "اعتبار تخصیص‌یافته");
    }

    @Test
    public void purchaseTokenShowsItsBarcodeAndOpenOrdersAndIsRefreshedOnItsTimer() {
        // A seller's invoice for this customer's token is an open order.
        GetUserTokenOutput token = load(repository::getUserToken);
        InvoiceObject line = new InvoiceObject();
        line.object_id = "6260000000011";
        line.object_name = "شیر کم‌چرب یک لیتری";
        line.object_type = InvoiceObject.TypeEnum.General;
        line.count = 2;
        line.total_price = 45000;
        ArrayList<InvoiceObject> lines = new ArrayList<>();
        lines.add(line);
        // The invoice line has count 2 and total_price 45,000; the token screen shows the open
        // order as 90,000.
        asSeller(() -> Screens.<CreateInvoiceOutput>load(l -> repository.createInvoice("1111111", token.user_token, lines, l)));

        home();
        tap(root(), text(R.string.userToken));
        // The token is shown in digit groups separated by no-break spaces.
        String shown = FormatUtils.groupDigits(token.user_token, "\u00A0");
        TextView tokenText = shown(root(), shown);
        ImageView barcode = shownViews((View) tokenText.getParent(), ImageView.class).get(0);
        assertTrue(barcode.getDrawable() instanceof BitmapDrawable);
        shown(root(), "سوپرمارکت امید");
        shown(root(), FormatUtils.formatCredit(90000));

        // The token expires on the server; the next tick of the timer shows the new one.
        server.advanceClock(301);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Backend.await(() -> gone(root(), shown));
        GetUserTokenOutput renewed = load(repository::getUserToken);
        // A fresh read from the server must differ from the first token.
        assertNotEquals(token.user_token, renewed.user_token);
        shown(root(), FormatUtils.groupDigits(renewed.user_token, "\u00A0"));
        // or at once with the resend button under the token
        server.advanceClock(301);
        // The clock is moved past expiry again so that the resend gets a third token.
        tap(root(), "ارسال مجدد رمز");
        GetUserTokenOutput third = load(repository::getUserToken);
        assertNotEquals(renewed.user_token, third.user_token);
        // the main thread's clock stands still here, so the timer cannot have done it
        Backend.await(() -> Backend.findText(root(), FormatUtils.groupDigits(third.user_token, "\u00A0")) != null);

        // paused while a tick's request is on its way, the screen polls no more until it resumes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Pausing while a tick's request may still be on its way; then the token expires on the
        // server and the looper runs five more seconds.
        controller.pause();
        server.advanceClock(301);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        // The third token still showing proves that no poll ran while paused.
        assertNotNull(Backend.findText(root(), FormatUtils.groupDigits(third.user_token, "\u00A0")));
        controller.resume();
        // Resume restarts polling, and the expired token is replaced.
        Backend.await(() -> gone(root(), FormatUtils.groupDigits(third.user_token, "\u00A0")));
    }

    @Test
    public void browseAllItemsAndSetCartQuantities() {
        home();
        // Opens the list of all items from the home.
        tap(root(), text(R.string.coupon));
        shown(root(), "حبوبات مخلوط یک کیلویی");
        // buy puts one milk coupon in the cart, plus makes it two
        tap(rowWith(root(), "کوپن شیر و ماست"), text(R.string.buy));
        Backend.await(() -> cartCount(MILK) == 1);
        Backend.await(() -> cartBadge().equals("1"));
        // Index 0 is the plus button; pass lets the click's layout settle before the server count
        // is awaited.
        counter(rowWith(root(), "کوپن شیر و ماست"), 0).performClick();
        pass(root(), Duration.ofMillis(100));
        Backend.await(() -> cartCount(MILK) == 2);
        Backend.await(() -> cartBadge().equals("2"));
    }

    @Test
    public void browseOneCategoryAndSetCartQuantities() {
        home();
        // the category grid follows the action buttons
        tap(root(), "لبنیات");
        shown(root(), "کوپن پنیر");
        shown(root(), "کوپن شیر و ماست");
        assertTrue(gone(root(), "حبوبات مخلوط یک کیلویی"));
        // Buy, then plus, gives two cheese coupons.
        tap(rowWith(root(), "کوپن پنیر"), text(R.string.buy));
        counter(rowWith(root(), "کوپن پنیر"), 0).performClick();
        pass(root(), Duration.ofMillis(100));
        Backend.await(() -> cartCount(CHEESE) == 2);
        Backend.await(() -> cartBadge().equals("2"));
    }

    @Test
    public void offlineACategorysCountChangeKeepsTheCartTotalAndItsListOffersARetry() throws Exception {
        // Same flow as the all-items case, started from the dairy category tile.
        offlineCountChangeThenRetry("لبنیات");
    }

    @Test
    public void offlineAllItemsCountChangeKeepsTheCartTotalAndTheListOffersARetry() throws Exception {
        offlineCountChangeThenRetry(text(R.string.coupon));
    }

    /** Opens the item list from the home, then with the server gone changes a count and reloads the list. */
    private void offlineCountChangeThenRetry(String list) throws Exception {
        // a replacement of its own, to be stopped; the client retries a failed call on the computation clock
        StubServer own = StubServer.start(0);
        // From here Backend talks to own; the finally block points it back at the shared server.
        Backend.useServer(own);
        TestScheduler clock = new TestScheduler();
        // The client's retry delays run on the computation scheduler, now this TestScheduler, so
        // giveUp can skip them instead of waiting.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            Backend.signIn(CUSTOMER);
            Screens.<ActionCouponToCartOutput>load(l -> repository.actionCouponToCart(MILK, 2, l));
            home();
            tap(root(), list);
            shown(root(), "کوپن پنیر");
            Backend.await(() -> cartBadge().equals("2"));

            // From here every call fails, so the buy's request retries until it gives up.
            own.stop();
            tap(rowWith(root(), "کوپن پنیر"), text(R.string.buy));
            giveUp(clock);
            // The failed change leaves the badge at the earlier 2.
            assertEquals("2", cartBadge());

            // the list asked for again while offline offers a retry, which loads it once the server is back
            controller.pause().resume();
            giveUp(clock);
            // The first ProgressRetryView under root; once loading has failed it has a click
            // listener.
            ProgressRetryView retry = Screens.find(root(), ProgressRetryView.class, v -> true);
            assertTrue(retry.hasOnClickListeners());
            // The shared server is restored and CUSTOMER signed in again before the click, so the
            // retry's reload can succeed.
            Backend.useServer(server);
            Backend.signIn(CUSTOMER);
            retry.performClick();
            shown(root(), "کوپن پنیر");
        } finally {
            // Restored even when the test fails, so later tests use the normal schedulers and the
            // shared stub.
            RxJavaPlugins.setComputationSchedulerHandler(null);
            Backend.useServer(server);
        }
    }

    /** Lets the client give up the calls to a stopped replacement, past the delays of its retries. */
    private void giveUp(TestScheduler clock) {
        // Eight rounds of one real second plus 20 seconds of the test clock: 160 simulated
        // seconds, with time between steps for each failed attempt to return and queue the next.
        for (int i = 0; i < 8; i++) {
            settle();
            clock.advanceTimeBy(20, TimeUnit.SECONDS);
        }
        settle();
        // Lets the screen lay out what the failures changed.
        pass(root(), Duration.ofMillis(100));
    }

    /** A button of a cart row's counter: 0 plus, 2 minus (the count is between them). */
    private View counter(View row, int index) {
        // A counter is a ViewGroup of three children whose middle child is a TextView, the count;
        // the first such TextView found gives the child at index in its parent.
        for (TextView view : shownViews(row, TextView.class)) {
            if (view.getParent() instanceof ViewGroup && ((ViewGroup) view.getParent()).getChildCount() == 3
                    && ((ViewGroup) view.getParent()).getChildAt(1) == view) {
                return ((ViewGroup) view.getParent()).getChildAt(index);
            }
        }
        // Thrown when the row has no such group.
        throw new AssertionError("no counter");
    }

    private String count(View row) {
        // Child 1 of the counter is the count text.
        return ((TextView) ((ViewGroup) counter(row, 0).getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void cartShowsItsLinesAndChangesAndRemovesThem() {
        Screens.<ActionCouponToCartOutput>load(l -> repository.actionCouponToCart(MILK, 2, l));
        Screens.<ActionProductToCartOutput>load(l -> repository.actionProductToCart(OIL, 1, l));
        home();
        tap(root(), CART_BAR);
        // Counts show in Persian digits.
        assertEquals(PhoneDigitUtils.toPersianDigits(2), count(rowWith(root(), "کوپن شیر و ماست")));
        assertEquals(PhoneDigitUtils.toPersianDigits(1), count(rowWith(root(), "روغن مایع یک و نیم لیتری")));
        // back in the app, each line shows once
        RecyclerView list = (RecyclerView) rowWith(root(), "کوپن شیر و ماست").getParent();
        // The row count before pausing must equal the count after resuming, so coming back does
        // not add lines twice.
        int rows = list.getAdapter().getItemCount();
        controller.pause().resume();
        settle();
        assertEquals(rows, list.getAdapter().getItemCount());
        pass(root(), Duration.ofMillis(100));

        counter(rowWith(root(), "کوپن شیر و ماست"), 0).performClick();
        pass(root(), Duration.ofMillis(100));
        // Plus on 2 gives 3.
        Backend.await(() -> cartCount(MILK) == 3);
        // at one, minus removes the line
        counter(rowWith(root(), "روغن مایع یک و نیم لیتری"), 2).performClick();
        Backend.await(() -> gone(root(), "روغن مایع یک و نیم لیتری"));
        // Only the milk line is left, still at 3.
        Backend.await(() -> cart().size() == 1);
        assertEquals(3, cartCount(MILK));
    }

    @Test
    public void checkOutAndPayWithTheWallet() {
        Screens.<ActionCouponToCartOutput>load(l -> repository.actionCouponToCart(MILK, 1, l));
        Screens.<ActionProductToCartOutput>load(l -> repository.actionProductToCart(OIL, 1, l));
        home();
        tap(root(), CART_BAR);
        tap(root(), text(R.string.FinalOderTitle));
        shown(dialog(), "تأیید نهایی");
        tap(dialog(), "پرداخت");
        Backend.await(() -> Backend.findText(dialog(), "پرداخت با موفقیت انجام شد") != null);
        // 250,000 for the milk coupon and 120,000 for the oil come off 3,280,000, leaving
        // 2,910,000.
        assertEquals(3280000 - 250000 - 120000, balance());
        assertTrue(cart().isEmpty());
        // The seed already holds one unused coupon and one unused product, so each list now has 2.
        assertEquals(2, coupons(BoughtCouponObject.StatusEnum.NotUsed).size());
        assertEquals(2, products(BoughtCouponObject.StatusEnum.NotUsed).size());

        // "main page" returns to the home, with the new credit and no cart bar; no cart is left under it
        tap(root(), "صفحه اصلی");
        shown(root(), FormatUtils.formatCredit(3280000 - 370000));
        assertTrue(gone(root(), CART_BAR));
        // Back from the home finishes the activity, so no cart screen remains below it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payingMoreThanTheBalanceIsRefused() {
        // Two each of three more coupons, plus three milk and three cheese coupons: five cart
        // lines in all.
        for (String id : new String[]{"62b0a1000000000000000003", "62b0a1000000000000000004", "62b0a1000000000000000005"}) {
            Screens.<ActionCouponToCartOutput>load(l -> repository.actionCouponToCart(id, 2, l));
        }
        Screens.<ActionCouponToCartOutput>load(l -> repository.actionCouponToCart(MILK, 3, l));
        Screens.<ActionCouponToCartOutput>load(l -> repository.actionCouponToCart(CHEESE, 3, l));
        // 3,790,000 in the cart, 3,280,000 in the wallet
        home();
        tap(root(), CART_BAR);
        tap(root(), text(R.string.FinalOderTitle));
        tap(dialog(), "پرداخت");
        // The refusal shows as a toast with the try-again text, while the payment dialog stays
        // open.
        Backend.await(() -> text(R.string.ErrorTryAgain).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3280000, balance());
        assertEquals(5, cart().size());
        // Asking the server directly shows that this cart still cannot be paid with the wallet:
        // token_status is Impossible.
        BuyCartOutput again = load(repository::buyCart);
        GetPaymentOptionOutput option = load(l -> repository.getPaymentOptions(again.payment_info.payment_token, again.payment_info.payment_amount, true, l));
        assertEquals(GetPaymentOptionOutput.TokenStatus.Impossible, option.token_status);
    }

    /** The received coupons and products, from the items screen. */
    private void boughtItems() {
        home();
        tap(root(), text(R.string.coupon));
        tap(root(), "کالابرگ های دریافت شده");
    }

    @Test
    public void boughtCouponsAndProductsByStatusInPages() {
        // with the seed's one, 21 unused products: one more than a page holds
        for (int i = 0; i < 20; i++) {
            Screens.<ActionProductToCartOutput>load(l -> repository.actionProductToCart(BEANS, 1, l));
            // Each round adds one bean product and pays for it through buyCart and confirmPayment,
            // without the screens.
            BuyCartOutput bought = load(repository::buyCart);
            Screens.<ConfirmPaymentOutput>load(l -> repository.confirmPayment(bought.payment_info.payment_token, l));
        }
        boughtItems();
        shown(root(), text(R.string.NotUsedCoupons));
        shown(root(), "کوپن شیر و ماست");
        shown(root(), text(R.string.NotUsedProducts));
        RecyclerView list = (RecyclerView) rowWith(root(), "کوپن شیر و ماست").getParent();
        // Sections are checked after scrolling, since the RecyclerView binds only rows near the
        // viewport.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shown(root(), text(R.string.UsedCoupons));
        shown(root(), "کوپن پنیر");
        list.scrollToPosition(0);
        shown(root(), text(R.string.ExpiredCoupons));
        shown(root(), "کوپن برنج");
        // the 21st product, the oldest, comes with the next page
        list.scrollToPosition(22);
        pass(root(), Duration.ofMillis(100));
        // Before more is loaded, the oldest product is not in the list.
        assertTrue(gone(root(), "روغن مایع یک و نیم لیتری"));
        // Taps the load-more row; the list then holds the 21st product.
        tapRow(root(), text(R.string.LoadMoreTitle));
        list.scrollToPosition(22);
        shown(root(), "روغن مایع یک و نیم لیتری");
    }

    @Test
    public void returnAnUnusedCouponToTheWallet() {
        boughtItems();
        // Deleting the unused milk coupon and confirming returns its 250,000 to the wallet.
        tap(rowWith(root(), "کوپن شیر و ماست"), text(R.string.delete));
        tap(root(), text(R.string.ok));
        Backend.await(() -> gone(root(), "کوپن شیر و ماست"));
        assertEquals(3280000 + 250000, balance());
        assertTrue(coupons(BoughtCouponObject.StatusEnum.NotUsed).isEmpty());
    }

    @Test
    public void productDetailsShowItsQrCodeAndWhereItWasUsed() {
        // As seller, the seed's product is used by its code at store 1111111, so it moves to the
        // used list.
        asSeller(() -> Screens.<UseItemOutput>load(l -> repository.useItem("7142039586172035", "1111111", l)));
        boughtItems();
        // the used product's row gives the day it was bought
        shown(rowWith(root(), "روغن مایع یک و نیم لیتری"), FormatUtils.formatShortDate(products(BoughtCouponObject.StatusEnum.Used).get(0).create_time));
        tap(root(), "روغن مایع یک و نیم لیتری");
        shown(root(), text(R.string.product_is_used));
        // the code under the QR, for a seller to type
        shown(root(), "7142039586172035");
        shown(root(), FormatUtils.formatPrice(240000));
        shown(root(), "1111111");
        shown(root(), "تهران، خیابان ملاصدرا، پلاک ۱۲");
        // The QR image is looked up by id on the activity; it must be shown and hold a bitmap.
        ImageView qr = (ImageView) activity.findViewById(R.id.imageViewQrCode);
        assertTrue(qr.isShown() && qr.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void couponDetailsShowItsQrCode() {
        boughtItems();
        tap(root(), "کوپن شیر و ماست");
        shown(root(), FormatUtils.groupDigits("4817203958164723", "\u00a0"));
        shown(root(), FormatUtils.formatPrice(250000));
        ImageView qr = (ImageView) activity.findViewById(R.id.imageViewQrCode);
        assertTrue(qr.isShown() && qr.getDrawable() instanceof BitmapDrawable);
    }
}
