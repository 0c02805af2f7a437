package app.shop;

import static testing.Screens.CUSTOMER;
import static testing.Screens.customerHome;
import static testing.Screens.root;
import static testing.Screens.shown;
import static testing.Screens.tap;

import app.repository.AppRepository;
import app.support.FormatUtils;
import ir.alvitia.android.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletTransactionsFragmentTest {

    @Test
    public void transactionsShowTheBalanceAndTheLedger() throws Exception {
        MainActivity activity = customerHome(CUSTOMER);
        long balance = AppRepository.getInstance().mainInfo.remainBalance;
        tap(root(activity), "تراکنش ها");
        shown(root(activity), FormatUtils.formatCredit(balance));
        // the in-store purchase of the seed, with the store as performer, opens onto its invoice lines
        tap(root(activity), "سوپرمارکت امید");
        shown(root(activity), "2.5 کیلوگرم");
    }
}
