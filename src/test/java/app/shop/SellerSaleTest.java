/*
 * Tests a sale at the owner's store against the stub backend: products entered by scan or typed
 * barcode, unknown products created with a name and price, price edits and count buttons, bulk
 * items from the add list, and the invoice confirmed or cancelled on a customer's purchase token.
 * Most tests open the sale from the home with openSale and find a product's invoice row by its
 * name through row(). Effects are then checked on the server through AppRepository calls wrapped
 * in load. sellerHomeOn and copyObjects, also used by SellerAccountTest, rewrite the seed into a
 * temp file so a test can run on longer lists.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.Screens.CUSTOMER;
import static testing.Screens.OWNER;
import static testing.Screens.customerToken;
import static testing.Screens.dialog;
import static testing.Screens.find;
import static testing.Screens.gone;
import static testing.Screens.load;
import static testing.Screens.pass;
import static testing.Screens.root;
import static testing.Screens.rowWith;
import static testing.Screens.scan;
import static testing.Screens.sellerHome;
import static testing.Screens.shown;
import static testing.Screens.shownViews;
import static testing.Screens.tap;
import static testing.Screens.type;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.coupon.InvoiceRowView;
import app.coupon.InvoiceCounterRowView;
import app.repository.AppRepository;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.model.api.GetObjectByBarcodeOutput;
import ir.alvitia.android.model.api.GetStoreOrdersInput;
import ir.alvitia.android.model.api.GetStoreOrdersOutput;
import ir.alvitia.android.model.api.GetTokenOrdersInput;
import ir.alvitia.android.model.api.GetTokenOrdersOutput;
import ir.marketqr.customer.R;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import testing.Backend;
import utils.AndroidUtilities;

/** A sale at the owner's store: scanned and typed products, new products, prices, counts, bulk items, the invoice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SellerSaleTest {

    /**
     * The invoice row name of barcode 6260000000011 in the seed.
     */
    private static final String MILK = "شیر کم‌چرب یک لیتری";

    /** The owner's home on the seed as changed by the test, e.g. with more than a page of a list. */
    static MainActivity sellerHomeOn(Consumer<JsonObject> change) throws Exception {
        // Reads stubs/seed.json relative to the working directory and parses it as one JSON
        // object.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // The change edits the parsed tree in place before it is written out.
        change.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The stub.seed property is set only while sellerHome runs and cleared in finally, so it
        // does not leak into later tests even if startup throws.
        System.setProperty("stub.seed", file.toString());
        try {
            return sellerHome(OWNER);
        } finally {
            System.clearProperty("stub.seed");
        }
    }

    /** Adds copies of the first store's object at index with the ids and names prefix + 1..count. */
    static void copyObjects(JsonObject seed, int index, int count, String idPrefix, String namePrefix) {
        // The first store's objects; copies are appended at the end, so the index of every
        // existing object stays the same.
        JsonArray objects = seed.getAsJsonArray("stores").get(0).getAsJsonObject().getAsJsonArray("objects");
        for (int i = 1; i <= count; i++) {
            // deepCopy keeps the id and name edits off the source object; for example idPrefix
            // 62600001000 gives ids 626000010001 up to 6260000100021 for count 21.
            JsonObject copy = objects.get(index).getAsJsonObject().deepCopy();
            copy.addProperty("object_id", idPrefix + i);
            copy.addProperty("object_name", namePrefix + i);
            objects.add(copy);
        }
    }

    private MainActivity openSale() throws Exception {
        return openSale(sellerHome(OWNER));
    }

    private MainActivity openSale(MainActivity activity) throws Exception {
        // The sale opens from the home's product scan entry, and its order-items header confirms
        // it is up.
        tap(root(activity), "اسکن کالا");
        shown(root(activity), "اقلام سفارش");
        return activity;
    }

    private static InvoiceCounterRowView row(MainActivity activity, String name) {
        shown(root(activity), name);
        // shown asserts the name is on screen before the first InvoiceCounterRowView containing
        // that name is picked.
        return find(root(activity), InvoiceCounterRowView.class, r -> Backend.findText(r, name) != null);
    }

    /** The row's image buttons: edit, plus, minus. */
    private static List<ImageView> buttons(View row) {
        // Keeps only the image views with a click listener, in tree order; the tests take that
        // order as edit, plus, minus.
        List<ImageView> buttons = shownViews(row, ImageView.class);
        buttons.removeIf(button -> !button.hasOnClickListeners());
        return buttons;
    }

    private static GetObjectByBarcodeOutput lookup(String barcode) {
        // Looks up a barcode at store 1111111 on the server.
        return load(l -> AppRepository.getInstance().getObjectByBarcode("1111111", barcode, l));
    }

    /** Types a new product's barcode and gives it a name and price in the dialog. */
    private static void addNewProduct(MainActivity activity, String barcode, String name, String price) {
        type(root(activity), "کد کالا", barcode);
        tap(root(activity), "ثبت کد");
        // The new-product dialog's first field is the name and the second the price.
        List<EditText> dialogFields = shownViews(dialog(), EditText.class);
        dialogFields.get(0).setText(name);
        dialogFields.get(1).setText(price);
        tap(dialog(), "تایید");
        shown(root(activity), name);
        // Three seconds of looper time pass before returning, the same gap the tests leave between
        // two entries on the scanner.
        pass(root(activity), Duration.ofSeconds(3));
    }

    @Test
    public void productsAreScannedOrTyped() throws Exception {
        MainActivity activity = openSale();
        scan(root(activity), "6260000000011");
        // The first scan adds the MILK row.
        row(activity, MILK);
        pass(root(activity), Duration.ofSeconds(3));
        type(root(activity), "کد کالا", "6260000000011");
        tap(root(activity), "ثبت کد");
        // Entering the same barcode again, this time typed, raises the row's count to 2 instead of
        // adding a row.
        Backend.await(() -> find(row(activity, MILK), TextView.class, t -> t.getText().toString().equals("2")) != null);
        // The footer still counts one line.
        shown(root(activity), "1 قلم");
    }

    @Test
    public void unknownProductsAreAddedWithNameAndPrice() throws Exception {
        MainActivity activity = openSale();
        // known by its barcode only: the name is given, the price is asked
        scan(root(activity), "6260000000035");
        List<EditText> dialogFields = shownViews(dialog(), EditText.class);
        // The known name comes prefilled in the first field; only the price is typed.
        assertEquals("نان تست", dialogFields.get(0).getText().toString());
        dialogFields.get(1).setText("38000");
        tap(dialog(), "تایید");
        row(activity, "نان تست");
        pass(root(activity), Duration.ofSeconds(3));
        // unknown everywhere: name and price are asked
        addNewProduct(activity, "990000000001", "کالای تازه", "12000");

        // Both products are read back from the server: the bread now has a price of 38000, and the
        // new barcode exists with the given name and price.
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
        // Index 0 is the edit button, which opens the price dialog.
        buttons(row(activity, "کالای دوم")).get(0).performClick();
        // The condition is already true, so this only gives pending work a turn before the dialog
        // is looked up.
        Backend.await(() -> true);
        shownViews(dialog(), EditText.class).get(0).setText("15000");
        tap(dialog(), "تایید");
        // The new price is polled on the server until it reads 15000.
        Backend.await(() -> lookup("990000000002").object.total_price == 15000);

        // the row's buttons: edit, plus, minus
        List<ImageView> buttons = buttons(row(activity, "کالای دوم"));
        buttons.get(1).performClick(); // plus
        Backend.await(() -> find(row(activity, "کالای دوم"), TextView.class, t -> t.getText().toString().equals("2")) != null);
        buttons.get(2).performClick(); // minus
        // The count goes 2 to 1 to 0, and at 0 the row leaves the invoice.
        buttons.get(2).performClick(); // minus to zero: the row goes
        assertTrue(gone(root(activity), "کالای دوم"));
        shown(root(activity), "اقلام سفارش");
    }

    @Test
    public void bulkItemsJoinTheSale() throws Exception {
        MainActivity activity = openSale();
        tap(root(activity), "افزودن");
        // Tapping an item's name in the add list selects it and shows its value and price fields.
        tap(root(activity), "برنج");
        View rice = rowWith(root(activity), "برنج");
        ((EditText) rice.findViewById(R.id.edittextViewAddProductItemValue)).setText("2");
        ((EditText) rice.findViewById(R.id.edittextViewAddProductItemPrice)).setText("210000");
        // a price typed and cleared again is no price: the item stays out of the sale
        tap(root(activity), "میوه");
        EditText fruitPrice = rowWith(root(activity), "میوه").findViewById(R.id.edittextViewAddProductItemPrice);
        fruitPrice.setText("50000");
        fruitPrice.setText("");
        tap(root(activity), "تایید");
        shown(root(activity), "برنج");
        assertTrue(gone(root(activity), "میوه"));
        // Rice joins as an InvoiceRowView, not as a counter row like scanned products.
        assertNotNull(find(root(activity), InvoiceRowView.class, r -> Backend.findText(r, "برنج") != null));
        shown(root(activity), "1 قلم");
    }

    /** Scrolls the list a little at a time until the row view shows another item than the name, and gives that item. */
    private static String scrollUntilReused(MainActivity activity, View row, String name) {
        // The row's parent is the RecyclerView that recycles it.
        RecyclerView list = (RecyclerView) row.getParent();
        CheckBox box = row.findViewById(R.id.checkbox_add_product);
        // Scrolls 40 dp per step, for at most 100 steps, while the view is detached (parent null)
        // or its checkbox still shows the given name.
        for (int i = 0; i < 100 && (row.getParent() == null || name.equals(box.getText().toString())); i++) {
            list.scrollBy(0, AndroidUtilities.dp(40));
        }
        // Fails if the 100 steps ran out before the view came back bound to another item.
        assertTrue(row.isShown());
        return box.getText().toString();
    }

    @Test
    public void bulkItemsPageOnAndEachRowEditsItsOwnItem() throws Exception {
        // Appends 24 copies of the first store's object at index 1, named with the prefix and 1 to
        // 24, giving the 26 bulk items counted below.
        MainActivity activity = openSale(sellerHomeOn(seed -> copyObjects(seed, 1, 24, "BX", "فله ")));
        tap(root(activity), "افزودن");
        tap(root(activity), "برنج");
        View rice = rowWith(root(activity), "برنج");
        ((EditText) rice.findViewById(R.id.edittextViewAddProductItemValue)).setText("2");
        ((EditText) rice.findViewById(R.id.edittextViewAddProductItemPrice)).setText("210000");
        tap(root(activity), "تایید");
        // The sale row shows the name with the value as a decimal, 2 becoming 2.0.
        shown(root(activity), "برنج 2.0");

        // scrolled away, the rice's row view comes back for another item, which takes what is typed into it
        tap(root(activity), "افزودن");
        rice = rowWith(root(activity), "برنج");
        RecyclerView list = (RecyclerView) rice.getParent();
        // The value field is taken before scrolling, so after reuse it belongs to whatever item
        // the view then shows.
        EditText value = rice.findViewById(R.id.edittextViewAddProductItemValue);
        String other = scrollUntilReused(activity, rice, "برنج");
        // Selects the item now bound into the reused view, so the value and price typed next are
        // its own.
        tap(root(activity), other);
        value.setText("3");
        ((EditText) rice.findViewById(R.id.edittextViewAddProductItemPrice)).setText("30000");
        // the store's 26 bulk items come in two pages
        for (int i = 0; i < 100 && Backend.findText(root(activity), "فله 24") == null; i++) {
            // Scrolls 200 dp at a time with 100 ms of looper time, at most 100 rounds, until the
            // last copy from the second page is bound.
            list.scrollBy(0, AndroidUtilities.dp(200));
            pass(root(activity), Duration.ofMillis(100));
        }
        shown(root(activity), "فله 24");
        tap(root(activity), "تایید");
        shown(root(activity), "برنج 2.0");
        // The reused view's typed value of 3 went to the other item, while rice kept its 2.
        shown(root(activity), other + " 3.0");

        // both come back selected; the other item, bound into the rice's still checked row view, edits the sale's item
        tap(root(activity), "افزودن");
        rice = rowWith(root(activity), "برنج");
        value = rice.findViewById(R.id.edittextViewAddProductItemValue);
        // Scrolling the same way again must land the reused view on the same other item.
        assertEquals(other, scrollUntilReused(activity, rice, "برنج"));
        value.setText("4");
        tap(root(activity), "تایید");
        // The value of 4 replaces the other item's 3 in the sale, and rice stays at 2.
        shown(root(activity), other + " 4.0");
        shown(root(activity), "برنج 2.0");
    }

    private MainActivity openInvoice(String token) throws Exception {
        MainActivity activity = openSale();
        scan(root(activity), "6260000000011");
        row(activity, MILK);
        // Continues from the sale with one MILK line, then scans the given purchase token.
        tap(root(activity), "ادامه");
        tap(root(activity), "اسکن رمز");
        scan(root(activity), token);
        return activity;
    }

    @Test
    public void unknownPurchaseTokenIsRefused() throws Exception {
        MainActivity activity = openInvoice("0000000000000000");
        // The refusal arrives as a toast, so the test polls until the latest toast has this text.
        Backend.await(() -> "رمز خرید نا معتبر است.".equals(ShadowToast.getTextOfLatestToast()));
        // With the token refused, the invoice's cancel button never shows.
        assertTrue(gone(root(activity), "انصراف"));
    }

    private static int doneOrders() {
        // Counts the Done orders of store 1111111 on the server for a null cursor.
        GetStoreOrdersOutput orders = load(l -> AppRepository.getInstance().getStoreOrders("1111111", null,
                GetStoreOrdersInput.StateEnum.Done, l));
        return orders.orders.size();
    }

    @Test
    public void invoiceOnTheCustomersTokenIsConfirmed() throws Exception {
        // A customer's valid purchase token from the test helpers.
        String token = customerToken();
        MainActivity activity = openInvoice(token);
        shown(root(activity), "انصراف");
        // The count is taken after the invoice is open and before it is confirmed.
        int before = doneOrders();
        tap(root(activity), "تایید");
        tap(dialog(), "صفحه اصلی");
        shown(root(activity), "اسکن کالا");
        // Confirming adds exactly one Done order.
        assertEquals(before + 1, doneOrders());
    }

    @Test
    public void invoiceOnTheCustomersTokenIsCancelled() throws Exception {
        String token = customerToken();
        MainActivity activity = openInvoice(token);
        shown(root(activity), "انصراف");
        tap(root(activity), "انصراف");
        shown(root(activity), "اسکن کالا");

        // Switches to the customer backend and signs the customer in to read their own open
        // orders.
        Backend.start("customer");
        Backend.signIn(CUSTOMER);
        GetTokenOrdersOutput open = load(l -> AppRepository.getInstance().getTokenOrders(GetTokenOrdersInput.StateEnum.Open, null, l));
        // After the cancel no order is open; a null list counts as empty.
        assertTrue(open.orders == null || open.orders.isEmpty());
    }
}
