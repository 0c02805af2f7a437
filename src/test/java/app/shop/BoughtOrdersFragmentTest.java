package app.shop;

import static testing.HomeTaps.customerHome;
import static testing.HomeTaps.root;
import static testing.HomeTaps.shown;
import static testing.HomeTaps.tap;

import android.view.View;
import ir.alvitia.android.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BoughtOrdersFragmentTest {

    @Test
    public void purchaseHistoryOpensAnOrdersDetail() throws Exception {
        MainActivity activity = customerHome("989121111111");
        tap(root(activity), "سوابق خرید");
        tap(root(activity), "100000000001");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        shown(dialog, "سوپرمارکت امید");
        shown(dialog, "برنج");
    }
}
