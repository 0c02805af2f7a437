package app.shop;

import static org.junit.Assert.assertTrue;
import static testing.Screens.CUSTOMER;
import static testing.Screens.OWNER;
import static testing.Screens.customerHome;
import static testing.Screens.customerToken;
import static testing.Screens.dialog;
import static testing.Screens.load;
import static testing.Screens.root;
import static testing.Screens.shown;
import static testing.Screens.shownViews;
import static testing.Screens.tap;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.repository.AppRepository;
import ir.alvitia.android.activity.MainActivity;
import ir.alvitia.android.model.InvoiceObject;
import ir.alvitia.android.model.api.AckPurchaseInput;
import ir.alvitia.android.model.api.AckPurchaseOutput;
import ir.alvitia.android.model.api.CreateInvoiceOutput;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.Backend;

@RunWith(RobolectricTestRunner.class)
public class BoughtOrdersFragmentTest {

    /** Purchases the seller of store 1111111 makes on the customer's token and confirms: done orders of today. */
    private static void doneOrders(int count) throws Exception {
        // Taken while the customer is still signed in, before the seller signs in.
        String token = customerToken();
        Backend.start("seller");
        Backend.signIn(OWNER);
        InvoiceObject line = new InvoiceObject();
        line.object_id = "6260000000011";
        line.object_name = "شیر کم‌چرب یک لیتری";
        line.object_type = InvoiceObject.TypeEnum.General;
        line.count = 1;
        // A line of count 1 at 45,000.
        line.total_price = 45000;
        ArrayList<InvoiceObject> lines = new ArrayList<>();
        lines.add(line);
        for (int i = 0; i < count; i++) {
            // Each invoice is created and then acknowledged as Done, so it counts as a done order
            // of today.
            CreateInvoiceOutput invoice = load(l -> AppRepository.getInstance().createInvoice("1111111", token, lines, l));
            // The result is unused; load only waits for the answer.
            AckPurchaseOutput ignored = load(l -> AppRepository.getInstance().ackPurchase(invoice.purchase_track_id, AckPurchaseInput.Action.Done, l));
        }
    }

    @Test
    public void purchaseHistoryOpensAnOrdersDetail() throws Exception {
        // 22 orders of today put the seed's order of two days ago on the second page
        doneOrders(22);
        MainActivity activity = customerHome(CUSTOMER);
        tap(root(activity), "سوابق خرید");
        RecyclerView list = shownViews(root(activity), RecyclerView.class).get(0);
        // the first page is in before the list is scrolled to its end
        Backend.await(() -> list.getAdapter().getItemCount() >= 20);
        // Reaching the 20th row asks for the next page: 22 new orders and the seed's one make 23.
        list.scrollToPosition(19);
        Backend.await(() -> list.getAdapter().getItemCount() == 23);
        // The seed's order, the last row, is brought into view before it is tapped.
        list.scrollToPosition(22);
        tap(root(activity), "100000000001");
        View dialog = dialog();
        shown(dialog, "برنج");
        // the dialog is as wide as the screen less its margins, so the store's name is laid out whole
        TextView store = shown(dialog, "سوپرمارکت امید");
        // Passes only if the view is at least as wide as the measured width of the text.
        assertTrue(store.getWidth() >= store.getPaint().measureText(store.getText().toString()));
    }
}
