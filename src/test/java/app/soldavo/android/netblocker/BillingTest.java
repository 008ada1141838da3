/*
 * Robolectric tests for billing. The donation screen must show a toast and finish when billing is
 * unavailable. The consume job must end at once without consuming or rescheduling. A purchase must
 * grant its preference only in state 0. A purchase query run with its check flag must revoke only
 * the features missing from the owned list. Every test reads and writes the application's
 * PreferenceStore, and each builds its own BillingManager.
 */
package app.soldavo.android.netblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.os.Looper;
import android.os.PersistableBundle;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.billing.BillingActivity;
import app.soldavo.android.netblocker.billing.BillingJobService;
import app.soldavo.android.netblocker.billing.BillingManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;

import i1.e_2;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Donation screen, the consume job and the handling of purchases. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Builds a purchase from a JSON string with the given product id and state, a fixed token "t"
     * and signature "sig", so the tests vary only the product and the state.
     */
    static Purchase purchase(String productId, int state) throws Exception {
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t\"}", "sig");
    }

    @Test
    public void donationScreenClosesWhenBillingIsUnavailable() {
        BillingActivity a = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup, so the toast and the finish
        // can be seen by the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.donate_billing_unavailable)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void consumeJobEndsWithoutConsuming() {
        PersistableBundle extras = new PersistableBundle();
        // The job's only input is this extra, consume_total 1, passed as job id 1 with every other
        // constructor argument null or false.
        extras.putInt("consume_total", 1);
        JobParameters params = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false,
                null, null, null);
        ServiceController<BillingJobService> c = Robolectric.buildService(BillingJobService.class).create();
        BillingJobService service = c.get();
        // setup failed at once: the job is done, nothing is consumed, nothing rescheduled
        assertFalse(service.onStartJob(params));
        // Advancing the service's handler thread by 31 seconds runs any message it had delayed
        // within that span, so the checks below see the state after such messages would have
        // fired.
        shadowOf(service.handlerThread.getLooper()).idleFor(Duration.ofSeconds(31));
        shadowOf(Looper.getMainLooper()).idle();
        // Three signs that nothing is left pending: the job asked for no reschedule, jobHandled
        // was never set, and no message with what 1 waits on the handler.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertFalse(service.handler.jobHandled.get());
        assertFalse(service.handler.hasMessages(1));
        c.destroy();
    }

    @Test
    public void handlePurchaseSetsOnlyCompletedFeature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore p = new PreferenceStore(app);
        // The manager gets the tag prefix "Test:" and a null third argument, and no client is
        // connected before handlePurchase is called.
        BillingManager bm = new BillingManager(app, "Test:", null);
        // pending (purchaseState 4): nothing is set
        assertFalse(bm.handlePurchase(purchase("pid_feature_10", 4), false));
        assertFalse(p.isPurchasedCreateGroup());
        // State 0 grants only the matching feature: pid_feature_10 sets the create-group purchase
        // and leaves profiles unset.
        bm.handlePurchase(purchase("pid_feature_10", 0), false);
        assertTrue(p.isPurchasedCreateGroup());
        assertFalse(p.isPurchasedProfiles());
        // The toast is posted rather than shown inline, so the looper is idled before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.donate_purchase_handled), ShadowToast.getTextOfLatestToast());
        // With the second argument true, the preference is still set; the toast is not checked for
        // this call.
        bm.handlePurchase(purchase("pid_feature_08", 0), true);
        assertTrue(p.isPurchasedBlockScheduler());
        bm.handlePurchase(purchase("pid_donate_5_usd", 0), true);
        assertTrue(p.isDonated());
    }

    @Test
    public void purchaseCheckRevokesOnlyMissingFeatures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore p = new PreferenceStore(app);
        // Both features start granted, so the check has something to keep and something to revoke.
        p.setPurchasedProfiles(true);
        p.setPurchasedCreateGroup(true);
        BillingManager bm = new BillingManager(app, "Test:", null);
        final List<Purchase> owned = Arrays.asList(purchase("pid_feature_10", 0));
        // the test's own client answers the purchase query with the purchases it owns
        bm.billingClient = new b_2(null, app, bm) {
            @Override
            public Purchase.a_2 c(String skuType) {
                return new Purchase.a_2(new e_2(0, ""), owned);
            }
        };
        // With the last argument true, profiles is missing from the owned list and is revoked,
        // while create group is owned and stays. Hide-ads was never granted, and its key is never
        // written, so it still reads null rather than a stored false.
        bm.queryPurchases("inapp", true, true);
        assertFalse(p.isPurchasedProfiles());
        assertTrue(p.isPurchasedCreateGroup());
        assertFalse(p.isPurchasedHideAds());
        assertEquals(null, p.getString("is_purchased_hide_ads"));
        // a query without the check revokes nothing
        p.setPurchasedProfiles(true);
        bm.queryPurchases("inapp", true, false);
        assertTrue(p.isPurchasedProfiles());
    }
}
