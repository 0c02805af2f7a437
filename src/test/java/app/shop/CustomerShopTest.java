package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.coupon.KeyValueRowView;
import app.repository.AppRepository;
import app.support.FormatUtils;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.helper.PhoneDigitUtils;
import ir.alvitia.android.model.BoughtCouponObject;
import ir.alvitia.android.model.BoughtProductObject;
import ir.alvitia.android.model.CartItemObject;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.LoadListener;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.StubServer;
import testing.Backend;

/**
 * The customer's shop jobs, each from the home that MainActivity shows after sign-in, against a replacement
 * started from the seed for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CustomerShopTest {

    private static final String PHONE = "989121111111";
    private static final String MILK = "62b0a1000000000000000001";
    private static final String CHEESE = "62b0a1000000000000000002";
    private static final String OIL = "62b0a2000000000000000001";
    private static final String BEANS = "62b0a2000000000000000002";
    private static final String CART_BAR = "دریافت کالابرگ";
    private StubServer server;
    private MainActivity activity;
    private final AppRepository repository = AppRepository.getInstance();

    @Before
    public void setUp() throws Exception {
        server = Backend.start("customer");
        Backend.signIn(PHONE);
    }

    // ---- helpers ----

    /** A repository call's answer (an error fails the test). */
    private <T> T call(Consumer<LoadListener<T>> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new LoadListener<T>() {
            @Override
            public void onDidLoad(T output) {
                result.set(output == null ? "null" : output);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        });
        Backend.await(() -> result.get() != null);
        assertFalse(String.valueOf(result.get()), result.get() instanceof Exception);
        @SuppressWarnings("unchecked")
        T output = (T) result.get();
        return output;
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Lets time pass on the main thread and draws the top window, as the display would. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.await(() -> true);
        View top = root();
        top.draw(new Canvas(Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** The first shown TextView under root whose whole text is the given text, or null. */
    private static TextView exact(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private TextView waitFor(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (exact(root(), text) == null) {
            if (System.currentTimeMillis() > end) {
                StringBuilder shown = new StringBuilder();
                for (TextView view : find(root(), TextView.class)) {
                    shown.append(" | ").append(view.getText());
                }
                throw new AssertionError("not shown: " + text + "; shown:" + shown);
            }
            idle();
        }
        return exact(root(), text);
    }

    private void waitGone(String text) {
        Backend.await(() -> {
            idle();
            return exact(root(), text) == null;
        });
    }

    /** Taps the shown text's nearest clickable view, as a finger would. */
    private void tap(String text) {
        waitFor(text);
        tap(root(), text);
    }

    /** Taps a row of a list, which reports taps from touch events rather than clicks. */
    private void tapRow(String text) {
        View row = waitFor(text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The row (a direct child of a list) that shows the text. */
    private ViewGroup rowOf(String text) {
        View row = waitFor(text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return (ViewGroup) row;
    }

    /** The shown views of the given type under root, in layout order. */
    private static <T extends View> ArrayList<T> find(View root, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static <T extends View> ArrayList<T> find(View root, Class<T> type) {
        return find(root, type, new ArrayList<>());
    }

    /** The count badge of the cart bar shown at the bottom of a list screen. */
    private String cartBadge() {
        ViewGroup bar = (ViewGroup) waitFor(CART_BAR).getParent();
        return ((TextView) bar.getChildAt(2)).getText().toString();
    }

    private MainInfo startHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> repository.mainInfo != null);
        Backend.await(() -> Backend.findText(root(), repository.mainInfo.name) != null);
        return repository.mainInfo;
    }

    /** Goes through the first-run tour; returns how many steps it showed. */
    private int tour() {
        int steps = 0;
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
        GetWalletStatusOutput wallet = call(repository::getVisitorWalletStatus);
        return wallet.wallet_amount;
    }

    private ArrayList<CartItemObject> cart() {
        GetCartItemsOutput output = call(repository::getCartItems);
        return output.cart_items;
    }

    private int cartCount(String id) {
        for (CartItemObject line : cart()) {
            String lineId = line.coupon_info != null ? line.coupon_info.coupon_info_id : line.product_info.product_id;
            if (lineId.equals(id)) {
                return line.count;
            }
        }
        return 0;
    }

    private ArrayList<BoughtCouponObject> coupons(BoughtCouponObject.StatusEnum status) {
        GetBoughtCouponListOutput output = call(l -> repository.getBoughtCouponList(status, null, l));
        return output.coupons;
    }

    private ArrayList<BoughtProductObject> products(BoughtCouponObject.StatusEnum status) {
        GetBoughtProductListOutput output = call(l -> repository.getBoughtProductList(status, null, l));
        return output.products;
    }

    /** Does a step as the seller of store 1111111, then signs the customer in again. */
    private void asSeller(Runnable step) {
        System.setProperty("flavor", "seller");
        Backend.signIn("989122222222");
        step.run();
        System.setProperty("flavor", "customer");
        Backend.signIn(PHONE);
    }

    // ---- jobs ----

    @Test
    public void homeShowsNameCreditRingCartCountAndTheTourOnce() {
        this.<ActionCouponToCartOutput>call(l -> repository.actionCouponToCart(MILK, 2, l));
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

        // The tour starts once the card and the buttons are drawn: the credit, the token, the history, the stores.
        assertEquals(4, tour());
        assertEquals(0, tour());
    }

    @Test
    public void creditDetailsSheetShowsTheWallet() {
        home();
        tap("جزئیات بیشتر");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        waitFor("موجودی فعلی من :");
        waitFor(FormatUtils.formatCredit(3280000));
        waitFor("اعتبار تخصیص‌یافته");
    }

    @Test
    public void purchaseTokenShowsItsBarcodeAndOpenOrdersAndIsRefreshedOnItsTimer() {
        // A seller's invoice for this customer's token is an open order.
        GetUserTokenOutput token = call(repository::getUserToken);
        InvoiceObject line = new InvoiceObject();
        line.object_id = "6260000000011";
        line.object_name = "شیر کم‌چرب یک لیتری";
        line.object_type = InvoiceObject.TypeEnum.General;
        line.count = 2;
        line.total_price = 45000;
        ArrayList<InvoiceObject> lines = new ArrayList<>();
        lines.add(line);
        asSeller(() -> this.<CreateInvoiceOutput>call(l -> repository.createInvoice("1111111", token.user_token, lines, l)));

        home();
        tap(text(R.string.userToken));
        String shown = FormatUtils.groupDigits(token.user_token, "\u00A0");
        TextView tokenText = waitFor(shown);
        ImageView barcode = find((View) tokenText.getParent(), ImageView.class).get(0);
        assertTrue(barcode.getDrawable() instanceof BitmapDrawable);
        waitFor("سوپرمارکت امید");
        waitFor(FormatUtils.formatCredit(90000));

        // The token expires on the server; the next tick of the timer shows the new one.
        server.advanceClock(301);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitGone(shown);
        GetUserTokenOutput renewed = call(repository::getUserToken);
        assertNotEquals(token.user_token, renewed.user_token);
        waitFor(FormatUtils.groupDigits(renewed.user_token, "\u00A0"));
        // or at once with the resend button under the token
        server.advanceClock(301);
        tap("ارسال مجدد رمز");
        GetUserTokenOutput third = call(repository::getUserToken);
        assertNotEquals(renewed.user_token, third.user_token);
        // the main thread's clock stands still here, so the timer cannot have done it
        Backend.await(() -> exact(root(), FormatUtils.groupDigits(third.user_token, "\u00A0")) != null);
    }

    @Test
    public void browseAllItemsAndSetCartQuantities() {
        home();
        tap(text(R.string.coupon));
        waitFor("حبوبات مخلوط یک کیلویی");
        // buy puts one milk coupon in the cart, plus makes it two
        tap(rowOf("کوپن شیر و ماست"), text(R.string.buy));
        Backend.await(() -> cartCount(MILK) == 1);
        Backend.await(() -> cartBadge().equals("1"));
        counter(rowOf("کوپن شیر و ماست"), 0).performClick();
        idle();
        Backend.await(() -> cartCount(MILK) == 2);
        Backend.await(() -> cartBadge().equals("2"));
    }

    @Test
    public void browseOneCategoryAndSetCartQuantities() {
        home();
        // the category grid follows the action buttons
        tap("لبنیات");
        waitFor("کوپن پنیر");
        waitFor("کوپن شیر و ماست");
        assertNull(exact(root(), "حبوبات مخلوط یک کیلویی"));
        tap(rowOf("کوپن پنیر"), text(R.string.buy));
        counter(rowOf("کوپن پنیر"), 0).performClick();
        idle();
        Backend.await(() -> cartCount(CHEESE) == 2);
        Backend.await(() -> cartBadge().equals("2"));
    }

    /** A button of a cart row's counter: 0 plus, 2 minus (the count is between them). */
    private View counter(ViewGroup row, int index) {
        for (TextView view : find(row, TextView.class)) {
            if (view.getParent() instanceof ViewGroup && ((ViewGroup) view.getParent()).getChildCount() == 3
                    && ((ViewGroup) view.getParent()).getChildAt(1) == view) {
                return ((ViewGroup) view.getParent()).getChildAt(index);
            }
        }
        throw new AssertionError("no counter");
    }

    private String count(ViewGroup row) {
        return ((TextView) ((ViewGroup) counter(row, 0).getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void cartShowsItsLinesAndChangesAndRemovesThem() {
        this.<ActionCouponToCartOutput>call(l -> repository.actionCouponToCart(MILK, 2, l));
        this.<ActionProductToCartOutput>call(l -> repository.actionProductToCart(OIL, 1, l));
        home();
        tap(CART_BAR);
        assertEquals(PhoneDigitUtils.toPersianDigits(2), count(rowOf("کوپن شیر و ماست")));
        assertEquals(PhoneDigitUtils.toPersianDigits(1), count(rowOf("روغن مایع یک و نیم لیتری")));

        counter(rowOf("کوپن شیر و ماست"), 0).performClick();
        idle();
        Backend.await(() -> cartCount(MILK) == 3);
        // at one, minus removes the line
        counter(rowOf("روغن مایع یک و نیم لیتری"), 2).performClick();
        waitGone("روغن مایع یک و نیم لیتری");
        Backend.await(() -> cart().size() == 1);
        assertEquals(3, cartCount(MILK));
    }

    @Test
    public void checkOutAndPayWithTheWallet() {
        this.<ActionCouponToCartOutput>call(l -> repository.actionCouponToCart(MILK, 1, l));
        this.<ActionProductToCartOutput>call(l -> repository.actionProductToCart(OIL, 1, l));
        home();
        tap(CART_BAR);
        tap(text(R.string.FinalOderTitle));
        waitFor("تأیید نهایی");
        tap("پرداخت");
        waitFor("پرداخت با موفقیت انجام شد");
        assertEquals(3280000 - 250000 - 120000, balance());
        assertTrue(cart().isEmpty());
        assertEquals(2, coupons(BoughtCouponObject.StatusEnum.NotUsed).size());
        assertEquals(2, products(BoughtCouponObject.StatusEnum.NotUsed).size());

        // "main page" returns to the home, with the new credit and no cart bar; no cart is left under it
        tap("صفحه اصلی");
        waitFor(FormatUtils.formatCredit(3280000 - 370000));
        assertNull(exact(root(), CART_BAR));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payingMoreThanTheBalanceIsRefused() {
        for (String id : new String[]{"62b0a1000000000000000003", "62b0a1000000000000000004", "62b0a1000000000000000005"}) {
            this.<ActionCouponToCartOutput>call(l -> repository.actionCouponToCart(id, 2, l));
        }
        this.<ActionCouponToCartOutput>call(l -> repository.actionCouponToCart(MILK, 3, l));
        this.<ActionCouponToCartOutput>call(l -> repository.actionCouponToCart(CHEESE, 3, l));
        // 3,790,000 in the cart, 3,280,000 in the wallet
        home();
        tap(CART_BAR);
        tap(text(R.string.FinalOderTitle));
        tap("پرداخت");
        Backend.await(() -> text(R.string.ErrorTryAgain).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3280000, balance());
        assertEquals(5, cart().size());
        BuyCartOutput again = call(repository::buyCart);
        GetPaymentOptionOutput option = call(l -> repository.getPaymentOptions(again.payment_info.payment_token, again.payment_info.payment_amount, true, l));
        assertEquals(GetPaymentOptionOutput.TokenStatus.Impossible, option.token_status);
    }

    /** The received coupons and products, from the items screen. */
    private void boughtItems() {
        home();
        tap(text(R.string.coupon));
        tap("کالابرگ های دریافت شده");
    }

    @Test
    public void boughtCouponsAndProductsByStatusInPages() {
        // with the seed's one, 21 unused products: one more than a page holds
        for (int i = 0; i < 20; i++) {
            this.<ActionProductToCartOutput>call(l -> repository.actionProductToCart(BEANS, 1, l));
            BuyCartOutput bought = call(repository::buyCart);
            this.<ConfirmPaymentOutput>call(l -> repository.confirmPayment(bought.payment_info.payment_token, l));
        }
        boughtItems();
        waitFor(text(R.string.NotUsedCoupons));
        waitFor("کوپن شیر و ماست");
        waitFor(text(R.string.NotUsedProducts));
        RecyclerView list = (RecyclerView) rowOf("کوپن شیر و ماست").getParent();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(text(R.string.UsedCoupons));
        waitFor("کوپن پنیر");
        list.scrollToPosition(0);
        waitFor(text(R.string.ExpiredCoupons));
        waitFor("کوپن برنج");
        // the 21st product, the oldest, comes with the next page
        list.scrollToPosition(22);
        idle();
        assertNull(exact(root(), "روغن مایع یک و نیم لیتری"));
        tapRow(text(R.string.LoadMoreTitle));
        list.scrollToPosition(22);
        waitFor("روغن مایع یک و نیم لیتری");
    }

    @Test
    public void returnAnUnusedCouponToTheWallet() {
        boughtItems();
        tap(rowOf("کوپن شیر و ماست"), text(R.string.delete));
        tap(text(R.string.ok));
        waitGone("کوپن شیر و ماست");
        assertEquals(3280000 + 250000, balance());
        assertTrue(coupons(BoughtCouponObject.StatusEnum.NotUsed).isEmpty());
    }

    @Test
    public void productDetailsShowItsQrCodeAndWhereItWasUsed() {
        asSeller(() -> this.<UseItemOutput>call(l -> repository.useItem("7142039586172035", "1111111", l)));
        boughtItems();
        tap("روغن مایع یک و نیم لیتری");
        waitFor(text(R.string.product_is_used));
        // the code under the QR, for a seller to type
        waitFor("7142039586172035");
        waitFor(FormatUtils.formatPrice(240000));
        waitFor("1111111");
        waitFor("تهران، خیابان ملاصدرا، پلاک ۱۲");
        ImageView qr = (ImageView) activity.findViewById(R.id.imageViewQrCode);
        assertTrue(qr.isShown() && qr.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void couponDetailsShowItsQrCode() {
        boughtItems();
        tap("کوپن شیر و ماست");
        waitFor(FormatUtils.groupDigits("4817203958164723", "\u00a0"));
        waitFor(FormatUtils.formatPrice(250000));
        ImageView qr = (ImageView) activity.findViewById(R.id.imageViewQrCode);
        assertTrue(qr.isShown() && qr.getDrawable() instanceof BitmapDrawable);
    }

    private void tap(View root, String text) {
        TextView view = exact(root, text);
        assertNotNull(text, view);
        View target = view;
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        target.performClick();
        idle();
    }
}
