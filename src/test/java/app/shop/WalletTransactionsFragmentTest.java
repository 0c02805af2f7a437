/*
 * Checks the customer's transactions screen: the balance and ledger rows from the stub backend,
 * and the retry offered once the client gives up on a stopped server. The offline test signs in on
 * a stub server of its own, stops it, and drives the client's retries with a TestScheduler set as
 * RxJava's computation scheduler, restoring both the scheduler and the server in finally.
 */
package app.shop;

import static testing.Screens.CUSTOMER;
import static testing.Screens.customerHome;
import static testing.Screens.find;
import static testing.Screens.pass;
import static testing.Screens.root;
import static testing.Screens.shown;
import static testing.Screens.tap;

import static org.junit.Assert.assertTrue;

import app.coupon.ProgressRetryView;
import app.repository.AppRepository;
import app.support.FormatUtils;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import ir.alvitia.android.activity.MainActivity;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.StubServer;
import testing.Backend;

@RunWith(RobolectricTestRunner.class)
public class WalletTransactionsFragmentTest {

    @Test
    public void transactionsShowTheBalanceAndTheLedger() throws Exception {
        MainActivity activity = customerHome(CUSTOMER);
        // The expected balance is read from the repository's main info and formatted with
        // formatCredit as the screen does.
        long balance = AppRepository.getInstance().mainInfo.remainBalance;
        tap(root(activity), "تراکنش ها");
        shown(root(activity), FormatUtils.formatCredit(balance));
        // the in-store purchase of the seed, with the store as performer, opens onto its invoice lines
        tap(root(activity), "سوپرمارکت امید");
        // The purchase's detail shows its bulk line with its weight.
        shown(root(activity), "2.5 کیلوگرم");
    }

    @Test
    public void offlineTheLedgerOffersARetry() throws Exception {
        MainActivity activity = customerHome(CUSTOMER);
        StubServer server = Backend.start("customer");
        // a replacement of its own, stopped; the client retries a failed call on the computation clock
        StubServer own = StubServer.start(0);
        Backend.useServer(own);
        // Signing in before the stop gives the client a session on the server that will then fail.
        Backend.signIn(CUSTOMER);
        own.stop();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            tap(root(activity), "تراکنش ها");
            // Eight rounds, each waiting a second of real time for the failed call to return, then
            // advancing the virtual clock 20 seconds to start the next retry.
            for (int i = 0; i < 8; i++) {
                long until = System.currentTimeMillis() + 1000;
                Backend.await(() -> System.currentTimeMillis() > until);
                clock.advanceTimeBy(20, TimeUnit.SECONDS);
            }
            pass(root(activity), Duration.ofMillis(100));
            ProgressRetryView retry = find(root(activity), ProgressRetryView.class, v -> true);
            // The retry view is clickable only once the client has given up.
            assertTrue(retry.hasOnClickListeners());
            Backend.useServer(server);
            // Signs in again on the live server so the retried load has a session there.
            Backend.signIn(CUSTOMER);
            retry.performClick();
            shown(root(activity), "سوپرمارکت امید");
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
            Backend.useServer(server);
        }
    }
}
