package app.shop;

import static app.shop.SellerScreens.OWNER;
import static app.shop.SellerScreens.click;
import static app.shop.SellerScreens.customerToken;
import static app.shop.SellerScreens.dialog;
import static app.shop.SellerScreens.find;
import static app.shop.SellerScreens.gone;
import static app.shop.SellerScreens.load;
import static app.shop.SellerScreens.scan;
import static app.shop.SellerScreens.screen;
import static app.shop.SellerScreens.shown;
import static app.shop.SellerScreens.start;
import static app.shop.SellerScreens.type;
import static app.shop.SellerScreens.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.coupon.InvoiceRowView;
import app.coupon.InvoiceRowView2;
import app.repository.AppRepository;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.model.api.GetObjectByBarcodeOutput;
import ir.alvitia.android.model.api.GetStoreOrdersInput;
import ir.alvitia.android.model.api.GetStoreOrdersOutput;
import ir.alvitia.android.model.api.GetTokenOrdersInput;
import ir.alvitia.android.model.api.GetTokenOrdersOutput;
import ir.marketqr.customer.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import testing.Backend;

/** A sale at the owner's store: scanned and typed products, new products, prices, counts, bulk items, the invoice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SellerSaleTest {

    private static final String MILK = "شیر کم‌چرب یک لیتری";

    private MainActivity openSale() throws Exception {
        MainActivity activity = start(OWNER);
        click(screen(activity), "اسکن کالا");
        shown(screen(activity), "اقلام سفارش");
        return activity;
    }

    private static InvoiceRowView2 row(MainActivity activity, String name) {
        shown(screen(activity), name);
        return find(screen(activity), InvoiceRowView2.class, r -> Backend.findText(r, name) != null);
    }

    private static List<EditText> fields(View root) {
        List<EditText> list = new ArrayList<>();
        collect(root, list);
        return list;
    }

    private static void collect(View v, List<EditText> list) {
        if (v instanceof EditText && v.isShown()) {
            list.add((EditText) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), list);
            }
        }
    }

    private static void clickables(View v, List<View> list) {
        if (v instanceof ImageView && v.hasOnClickListeners()) {
            list.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                clickables(((android.view.ViewGroup) v).getChildAt(i), list);
            }
        }
    }

    private static GetObjectByBarcodeOutput lookup(String barcode) {
        return load(l -> AppRepository.getInstance().getObjectByBarcode("1111111", barcode, l), GetObjectByBarcodeOutput.class);
    }

    /** Types a new product's barcode and gives it a name and price in the dialog. */
    private static void addNewProduct(MainActivity activity, String barcode, String name, String price) {
        type(screen(activity), "کد کالا", barcode);
        click(screen(activity), "ثبت کد");
        List<EditText> dialogFields = fields(dialog());
        dialogFields.get(0).setText(name);
        dialogFields.get(1).setText(price);
        click(dialog(), "تایید");
        shown(screen(activity), name);
        pass(3);
    }

    @Test
    public void productsAreScannedOrTyped() throws Exception {
        MainActivity activity = openSale();
        scan(activity, "6260000000011");
        row(activity, MILK);
        pass(3);
        type(screen(activity), "کد کالا", "6260000000011");
        click(screen(activity), "ثبت کد");
        Backend.await(() -> find(row(activity, MILK), TextView.class, t -> t.getText().toString().equals("2")) != null);
        shown(screen(activity), "1 قلم");
    }

    @Test
    public void unknownProductsAreAddedWithNameAndPrice() throws Exception {
        MainActivity activity = openSale();
        // known by its barcode only: the name is given, the price is asked
        scan(activity, "6260000000035");
        List<EditText> dialogFields = fields(dialog());
        assertEquals("نان تست", dialogFields.get(0).getText().toString());
        dialogFields.get(1).setText("38000");
        click(dialog(), "تایید");
        row(activity, "نان تست");
        pass(3);
        // unknown everywhere: name and price are asked
        addNewProduct(activity, "990000000001", "کالای تازه", "12000");

        GetObjectByBarcodeOutput bread = lookup("6260000000035");
        assertTrue(bread.has_price);
        assertEquals(38000, bread.object.total_price);
        GetObjectByBarcodeOutput added = lookup("990000000001");
        assertEquals("کالای تازه", added.object.object_name);
        assertEquals(12000, added.object.total_price);
    }

    @Test
    public void priceIsChangedAndCountsChangeUntilTheRowGoes() throws Exception {
        MainActivity activity = openSale();
        addNewProduct(activity, "990000000002", "کالای دوم", "10000");
        List<View> editButton = new ArrayList<>();
        clickables(row(activity, "کالای دوم"), editButton);
        editButton.get(0).performClick();
        Backend.await(() -> true);
        fields(dialog()).get(0).setText("15000");
        click(dialog(), "تایید");
        assertEquals(15000, lookup("990000000002").object.total_price);

        // the row's buttons: edit, plus, minus
        List<View> buttons = new ArrayList<>();
        clickables(row(activity, "کالای دوم"), buttons);
        buttons.get(1).performClick(); // plus
        Backend.await(() -> find(row(activity, "کالای دوم"), TextView.class, t -> t.getText().toString().equals("2")) != null);
        buttons.get(2).performClick(); // minus
        buttons.get(2).performClick(); // minus to zero: the row goes
        assertTrue(gone(screen(activity), "کالای دوم"));
        shown(screen(activity), "اقلام سفارش");
    }

    @Test
    public void bulkItemsJoinTheSale() throws Exception {
        MainActivity activity = openSale();
        click(screen(activity), "افزودن");
        click(screen(activity), "برنج");
        View rice = SellerScreens.rowWith(screen(activity), "برنج");
        ((EditText) rice.findViewById(R.id.edittextViewAddProductItemValue)).setText("2");
        ((EditText) rice.findViewById(R.id.edittextViewAddProductItemPrice)).setText("210000");
        click(screen(activity), "تایید");
        shown(screen(activity), "برنج");
        assertNotNull(find(screen(activity), InvoiceRowView.class, r -> Backend.findText(r, "برنج") != null));
        shown(screen(activity), "1 قلم");
    }

    private MainActivity openInvoice(String token) throws Exception {
        MainActivity activity = openSale();
        scan(activity, "6260000000011");
        row(activity, MILK);
        click(screen(activity), "ادامه");
        click(screen(activity), "اسکن رمز");
        scan(activity, token);
        return activity;
    }

    @Test
    public void unknownPurchaseTokenIsRefused() throws Exception {
        MainActivity activity = openInvoice("0000000000000000");
        Backend.await(() -> "رمز خرید نا معتبر است.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(gone(screen(activity), "انصراف"));
    }

    private static int doneOrders() {
        GetStoreOrdersOutput orders = load(l -> AppRepository.getInstance().getStoreOrders("1111111", null,
                GetStoreOrdersInput.StateEnum.Done, l), GetStoreOrdersOutput.class);
        return orders.orders.size();
    }

    @Test
    public void invoiceOnTheCustomersTokenIsConfirmed() throws Exception {
        String token = customerToken();
        MainActivity activity = openInvoice(token);
        shown(screen(activity), "انصراف");
        int before = doneOrders();
        click(screen(activity), "تایید");
        click(dialog(), "صفحه اصلی");
        shown(screen(activity), "اسکن کالا");
        assertEquals(before + 1, doneOrders());
    }

    @Test
    public void invoiceOnTheCustomersTokenIsCancelled() throws Exception {
        String token = customerToken();
        MainActivity activity = openInvoice(token);
        shown(screen(activity), "انصراف");
        click(screen(activity), "انصراف");
        shown(screen(activity), "اسکن کالا");

        Backend.start("customer");
        Backend.signIn(SellerScreens.CUSTOMER);
        GetTokenOrdersOutput open = load(l -> AppRepository.getInstance().getTokenOrders(GetTokenOrdersInput.StateEnum.Open, null, l),
                GetTokenOrdersOutput.class);
        assertTrue(open.orders == null || open.orders.isEmpty());
    }
}
