/*
 * Wraps an in-app billing client for donations, monthly donations and paid features, and keeps
 * PreferenceStore in step with what the client reports. startConnection builds and binds a fresh
 * client, and its default setup callback first re-applies existing purchases and then loads
 * product details for the SKU lists it was given. The in-app and subscription detail results are
 * merged into productDetails, and ProductListener is told once both volatile loaded flags are
 * true. launchPurchase builds a purchase request and starts ProxyBillingActivity, while a() hands
 * each new purchase to handlePurchase and schedules BillingJobService for consumption.
 * endConnection closes the client and nulls billingClient, after which the query and launch
 * methods take their client-null paths.
 */
package app.soldavo.android.netblocker.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.soldavo.android.netblocker.R;

import applist.AppListManager;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import main.BuilderErrorLogger;

import i1.e0_2;
import i1.f_2;
import i1.g_2;
import i1.i_2;
import i1.j_2;
import i1.k_2;
import i1.l_2;
import i1.n_2;
import i1.o_2;
import i1.q_2;
import i1.r_2;
import i1.s_2;
import i1.w_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import k.a0_2;


import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.FeatureUtils;
import app.prefs.PreferenceStore;

public class BillingManager implements j_2, g_2, i1.b_2 {
    /**
     * Appended to the caller's prefix in the constructor, so every log line carries that prefix
     * followed by the class name and a colon.
     */
    public static final String logTag = BillingManager.class.getSimpleName() + ":";
    public String logPrefix;
    public Context context;
    public PreferenceStore preferences;
    /**
     * Both helpers are built per instance in the constructor; packageChecker is used only to test
     * whether the com.android.vending or com.google.android.gms package is blocked.
     */
    public AppListManager packageChecker;
    /**
     * May be null; every call site checks it before use.
     */
    public ProductListener listener;
    /**
     * Set to a new client by each startConnection call and cleared by endConnection; every cast to
     * b_2 below relies on startConnection having created it as that type.
     */
    public com.android.billingclient.api.a_2 billingClient;
    /**
     * Written from billing callbacks and read in queryProductDetails' listener, hence volatile; a
     * true flag means that type has no query pending, and startConnection clears a flag only for a
     * list it actually queries.
     */
    public volatile boolean inAppDetailsLoaded;
    public volatile boolean subsDetailsLoaded;
    /**
     * Created afresh by the default setup callback before the detail queries; queryProductDetails
     * appends into it, so it must exist before that method's listener runs.
     */
    public volatile List<SkuDetails> productDetails;
    /**
     * Set by launchPurchase and read by a() for result 7, to choose between the already-purchased
     * and unavailable toasts.
     */
    public String launchingSku;
    /**
     * Null from the constructor; when it is assigned, consumePurchase reports to it instead of to
     * this object's b().
     */
    public g_2 fallbackListener;

    /**
     * One-time donation SKUs; handlePurchase consumes these and returns true for them.
     */
    public static final List<String> donateSkus = new ArrayList<String>() {
        {
            add("pid_donate_5_usd");
            add("pid_donate_10_usd");
            add("pid_donate_25_usd");
        }
    };

    /**
     * Monthly donation SKUs: they count as donations for the preference writes but take the
     * acknowledge path instead of being consumed, and a() checks this list to pick its toast for
     * result 7.
     */
    public static final List<String> subscriptionSkus = new ArrayList<String>() {
        {
            add("pid_donate_2_usd_monthly");
            add("pid_donate_5_usd_monthly");
            add("pid_donate_10_usd_monthly");
        }
    };

    /**
     * Order matters: handlePurchase and queryPurchases address these entries by index 0 to 9, so
     * inserting or reordering entries changes which preference each SKU unlocks or revokes.
     */
    public static final List<String> featureSkus = new ArrayList<String>() {
        {
            add("pid_feature_01"); // Auto block new apps
            add("pid_feature_02"); // View blocked data usage
            add("pid_feature_03"); // Block per network type
            add("pid_feature_04"); // Profiles
            add("pid_feature_05");
            add("pid_feature_06"); // Quick settings
            add("pid_feature_07"); // Profile widget
            add("pid_feature_08"); // Block scheduler
            add("pid_feature_09"); // Hide ads
            add("pid_feature_10"); // Create group
        }
    };

    /**
     * onProductDetails receives the merged in-app and subscription list once both queries have
     * finished with at least one item; onQueryFailed fires when that list is empty, when setup
     * fails or when the service disconnects.
     */
    public interface ProductListener {
        void onProductDetails(List<SkuDetails> productList);

        void onQueryFailed();
    }

    /**
     * Only stores state and builds helpers; no billing connection exists until startConnection is
     * called.
     */
    public BillingManager(Context context, String logPrefix, ProductListener listener) {
        this.context = context;
        this.logPrefix = logPrefix + logTag;
        preferences = new PreferenceStore(context);
        packageChecker = new AppListManager(context);
        this.listener = listener;
        this.fallbackListener = null;
    }

    /**
     * Purchase-update callback: startConnection passes this object to the client's constructor
     * whenever no other purchases listener is given.
     */
    @Override
    public void a(i1.e_2 result, List<Purchase> purchases) {
        Log.i("soldavo_netblocker", logPrefix + "onPurchasesUpdated:"
                + result.a + ", " + result.b);

        // A 0 result with a null list does not enter this branch; it falls through to the generic
        // billing-failed toast below.
        if (result.a == 0 && purchases != null) {
            // Counts purchases that handlePurchase reports as consumable and whose state is 2; for
            // example, two one-time donations in state 2 plus one feature purchase give 2.
            int totalForConsume = 0;
            for (Purchase purchase : purchases) {
                boolean handled = handlePurchase(purchase, false);
                if (handled && (purchase.a() == 2))
                    totalForConsume++;
            }
            if (totalForConsume > 0) {
                Log.i("soldavo_netblocker", logPrefix + "onPurchasesUpdated: started job: consume=" + totalForConsume);
                // Schedule the consume job unless one is already queued
                Log.d("soldavo_netblocker", "BillingJobService:startService:" + totalForConsume);
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                boolean queued = false;
                // JobScheduler.getPendingJob exists only from API 24, so older releases scan all
                // pending jobs for id 1.
                if (Build.VERSION.SDK_INT < 24) {
                    for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                        if (jobInfo.getId() == 1) {
                            queued = true;
                            break;
                        }
                    }
                } else {
                    queued = jobScheduler.getPendingJob(1) != null;
                }
                // When job 1 is already pending, the new count is dropped and the queued job keeps
                // the extras it was scheduled with.
                if (queued) {
                    Log.d("soldavo_netblocker", "BillingJobService:startService:job has already been queued");
                } else {
                    // The job waits for any network connection and receives the count under
                    // consume_total.
                    JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, BillingJobService.class));
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    PersistableBundle extras = new PersistableBundle();
                    extras.putInt("consume_total", totalForConsume);
                    builder.setExtras(extras);
                    jobScheduler.schedule(builder.build());
                    Log.d("soldavo_netblocker", "BillingJobService:startService:scheduled");
                }
            }
        } else {
            // Only the values 4, 1 and 7 get their own handling; any other value, including 0 with
            // no purchase list, shows the billing-failed toast.
            if (result.a == 4) {
                Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_SHORT).show();
            } else if (result.a == 1) {
                Log.i("soldavo_netblocker", logPrefix + "onPurchasesUpdated: USER_CANCELED");
            } else if (result.a == 7) {
                // Depends on launchingSku from the last launchPurchase: a subscription SKU gets
                // the already-purchased message and anything else gets the unavailable one.
                if (subscriptionSkus.contains(launchingSku)) {
                    Toast.makeText(context, context.getResources().getString(R.string.donate_already_purchased), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Consume callback used by consumePurchase when fallbackListener is unset; it only logs, so
     * the outcome changes no stored state.
     */
    @Override
    public void b(i1.e_2 result, String purchaseToken) {
        Log.d("soldavo_netblocker", logPrefix + "onConsumeResponse:"
                + result.a + ", " + result.b);
    }

    /**
     * Casts billingClient without a null check, so a client must exist; the callers in this class
     * invoke it only after a client check. When g returns a Future the method returns without
     * calling the listener itself, and only the a() false path and a null Future call b() directly
     * here.
     */
    public final void consumePurchase(Purchase purchase) {
        String purchaseToken = purchase.b();
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        } else {
            f_2 params = new f_2();
            params.a = purchaseToken;
            com.android.billingclient.api.a_2 client = this.billingClient;
            // fallbackListener wins when set; otherwise this object receives the outcome, both in
            // the direct call below and in the l_2 and o_2 objects built for g.
            g_2 consumeListener = this.fallbackListener != null ? this.fallbackListener : this;
            com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) client;
            i1.e_2 result;
            if (!clientImpl.a()) {
                result = s_2.m;
            } else {
                Future future = clientImpl.g(new l_2(clientImpl, params, consumeListener), 30000L,
                        new o_2(consumeListener, params));
                if (future != null) {
                    return;
                }
                result = clientImpl.e();
            }
            consumeListener.b(result, params.a);
        }
    }

    /**
     * Tears the client down step by step and always sets its state to 3 in finally, even when a
     * step throws. startConnection treats state 3 as closed, so the field is nulled afterwards and
     * a later startConnection builds a new client.
     */
    public void endConnection() {
        if (billingClient != null) {
            Log.d("soldavo_netblocker", logPrefix + "endConnection");
            com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) billingClient;
            try {
                clientImpl.d.e();
                r_2 connection = clientImpl.g;
                if (connection != null) {
                    // Clears c and sets b on the connection under its lock object a before
                    // unbinding, so this happens even when the unbind below throws.
                    synchronized (connection.a) {
                        connection.c = null;
                        connection.b = true;
                    }
                }
                // Unbinds only when both g and f are set; f is cleared either way.
                if (clientImpl.g != null && clientImpl.f != null) {
                    q2.a_2.a("BillingClient", "Unbinding from service.");
                    clientImpl.e.unbindService(clientImpl.g);
                    clientImpl.g = null;
                }
                clientImpl.f = null;
                // shutdownNow interrupts that executor's running tasks and drops its queued ones
                // before the reference is cleared.
                ExecutorService executor = clientImpl.r;
                if (executor != null) {
                    executor.shutdownNow();
                    clientImpl.r = null;
                }
            } catch (Exception e) {
                q2.a_2.b("BillingClient", "There was an exception while ending connection: " + e);
            } finally {
                clientImpl.a = 3;
            }
            // From here on, queryProductDetails, queryPurchases, refreshPurchaseCache and
            // launchPurchase all take their client-null paths.
            billingClient = null;
        }
    }

    /**
     * Starts one detail query for one type. Its listener appends to productDetails and sets that
     * type's loaded flag, so the flag must be cleared and the list created beforehand, as the
     * setup callback in startConnection does. With a null client it only logs, and neither flag
     * changes.
     */
    public final void queryProductDetails(List<String> productIds, boolean isSubs) {
        if (billingClient == null) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "getProductDetails: client null", "soldavo_netblocker");
            return;
        }
        List<String> skuList = null;
        String skuType = null;
        // Both branches copy the ids; only the type string, subs or inapp, differs.
        if (isSubs) {
            skuList = new ArrayList<>(productIds);
            skuType = "subs";
        } else {
            skuList = new ArrayList<>(productIds);
            skuType = "inapp";
        }
        // Every outcome, success or failure, sets this type's flag, so the pair still completes
        // when one query fails. Example: in-app returns 3 items and sets its flag while subs is
        // still pending, so nothing fires; subs then returns 2, both flags are true, and
        // onProductDetails receives 5.
        k_2 detailsListener = new k_2() {
            @Override
            public void a(i1.e_2 res, List<SkuDetails> skuDetails) {
                Log.d("soldavo_netblocker", logPrefix + "onSkuDetailsResponse:"
                        + isSubs + ", res=" + res.a
                        + ", msg=" + res.b);
                // Process the result.
                if (res.a == 0
                        && skuDetails != null) {
                    Log.d("soldavo_netblocker", logPrefix + "onSkuDetailsResponse:"
                            + isSubs + ", size=" + skuDetails.size());
                    // Appends rather than replaces; only the setup callback in startConnection
                    // resets the list.
                    productDetails.addAll(skuDetails);
                }
                if (isSubs) {
                    subsDetailsLoaded = true;
                } else {
                    inAppDetailsLoaded = true;
                }

                // Runs on whichever response arrives second; when only one list was queried, the
                // other flag is already true, so the first response completes the pair.
                if (inAppDetailsLoaded && subsDetailsLoaded) {
                    Log.d("soldavo_netblocker", logPrefix + "onSkuDetailsResponse: getProductList done, size=" + productDetails.size());
                    // An empty merged list, whether from failures or unknown ids, is treated as a
                    // failure: a toast unless res.a is -1, then onQueryFailed.
                    if (productDetails.size() > 0) {
                        if (listener != null) {
                            listener.onProductDetails(productDetails);
                        }
                    } else {
                        // -1: service disconnected
                        if (res.a != -1) {
                            // When the com.android.vending package is reported blocked, the toast
                            // names it by its label; otherwise the generic failure text is shown.
                            if (isGooglePlayBlocked()) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "onSkuDetailsResponse: google play is blocked internet", "soldavo_netblocker");
                                String appName = FeatureUtils.getAppLabel(context, "com.android.vending");
                                Toast.makeText(context, String.format(context.getResources().getString(
                                        R.string.donate_with_google_play_blocked), appName), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_failed), Toast.LENGTH_LONG).show();
                            }
                        }

                        if (listener != null) {
                            listener.onQueryFailed();
                        }
                    }
                }
            }
        };

        com.android.billingclient.api.a_2 client = billingClient;
        com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) client;
        i1.e_2 result;
        // These early failures skip g and call the listener directly with a null list, so the flag
        // logic runs at once on the calling thread.
        if (!clientImpl.a()) {
            result = s_2.m;
        } else if (TextUtils.isEmpty(skuType)) {
            q2.a_2.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
            result = s_2.f;
        } else {
            ArrayList skuWrappenerList = new ArrayList();

            // An empty id throws IllegalArgumentException before anything is submitted; the
            // listener then never runs, this type's flag stays false, and onProductDetails does
            // not fire.
            for (String sku : skuList) {
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                skuWrappenerList.add(new i1.v_2(sku));
            }
            // With a non-null Future from g this method returns without calling the listener; a
            // null Future falls through and reports e()'s result to it.
            Future future = clientImpl.g(new n_2(clientImpl, skuType, skuWrappenerList, detailsListener), 30000L,
                    new q_2(detailsListener));
            if (future != null) {
                return;
            }
            result = clientImpl.e();
        }
        detailsListener.a(result, null);
    }


    /**
     * Applies one purchase: writes donation or feature state for state 1, then consumes one-time
     * donations or acknowledges the rest, then shows a toast unless silent. Returns true exactly
     * for SKUs in donateSkus, whatever the state and whether or not a client exists; a() and
     * queryPurchases count these returns. A null purchase only logs and returns false.
     */
    public final boolean handlePurchase(Purchase purchase, boolean silent) {
        boolean consume = false;
        if (purchase == null) {
            Log.d("soldavo_netblocker", logPrefix + "handlePurchase:purchase null");
        } else {
            String giftSku = purchase.c();
            boolean isDonate = isDonationSku(giftSku);
            Log.d("soldavo_netblocker", logPrefix + "handlePurchase:" + giftSku + ", state=" + purchase.a());

            // save
            try {
                // Only state 1 writes preferences; any other state, such as 2, only logs here but
                // still goes on to the consume or acknowledge step below.
                if (purchase.a() != 1) {
                    Log.d("soldavo_netblocker", logPrefix + "handlePurchase: not purchased yet, state=" + purchase.a());
                } else if (isDonate) {
                    // A donation stores purchased_donate as the string true, hides the donation
                    // tip, zeroes the open-app count and stamps the tip change time with the
                    // current time.
                    preferences.putString(
                            "purchased_donate", Boolean.toString(true));
                    preferences.setShowDonateTip(false);
                    preferences.setOpenAppCount(0);
                    preferences.setTipChangeLastTime(System.currentTimeMillis());
                } else {
                    // Each setter is logged only when it returns true; an SKU outside both lists
                    // matches no branch and writes nothing.
                    if (featureSkus.get(0).equals(giftSku)) {
                        if (preferences.setPurchasedAutoBlockNewApps(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: AutoBlockNewApps purchased");
                        }
                    } else if (featureSkus.get(1).equals(giftSku)) {
                        if (preferences.setPurchasedViewBlockedDataUsage(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: ViewBlockedDataUsage purchased");
                        }
                    } else if (featureSkus.get(2).equals(giftSku)) {
                        if (preferences.setPurchasedBlockPerNetworkType(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: BlockPerNetworkType purchased");
                        }
                    } else if (featureSkus.get(3).equals(giftSku)) {
                        if (preferences.setPurchasedProfiles(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: Profiles purchased");
                        }
                    } else if (featureSkus.get(4).equals(giftSku)) {
                        // nothing is stored for this feature
                    } else if (featureSkus.get(5).equals(giftSku)) {
                        if (preferences.setPurchasedQuickSettings(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: QuickSettings purchased");
                        }
                    } else if (featureSkus.get(6).equals(giftSku)) {
                        if (preferences.setPurchasedProfilesWidget(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: ProfilesWidget purchased");
                        }
                    } else if (featureSkus.get(7).equals(giftSku)) {
                        if (preferences.setPurchasedBlockScheduler(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: BlockScheduler purchased");
                        }
                    } else if (featureSkus.get(8).equals(giftSku)) {
                        if (preferences.setPurchasedHideAds(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: HideAds purchased");
                        }
                    } else if (featureSkus.get(9).equals(giftSku)) {
                        if (preferences.setPurchasedCreateGroup(true)) {
                            Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: CreateGroup purchased");
                        }
                    }
                }
            } catch (Exception e) {
                // A failing preference write is logged and swallowed, so the consume or
                // acknowledge step below still runs.
                Log.e("soldavo_netblocker", logPrefix  + "handlePurchase: set purchased "
                        + (isDonate ? "donation" : "feature") + " preference: " + e);
            }

            // Example: pid_donate_5_usd is a donation and not a subscription, so it is consumed
            // and true is returned; pid_donate_5_usd_monthly is both and pid_feature_03 is
            // neither, so those two take the acknowledge path.
            boolean isDonateSub = isDonationSku(purchase.c());
            boolean isSubs = subscriptionSkus.contains(purchase.c());
            // A missing acknowledged key counts as true, so only an explicit false leads to the
            // acknowledge request; autoRenewing is read only for the log.
            boolean ack = purchase.c.optBoolean("acknowledged", true);
            boolean autoRenewing = purchase.c.optBoolean("autoRenewing");
            Log.i("soldavo_netblocker", logPrefix + "clearPurchase:" + (billingClient == null) + ",subs=" + isSubs + ",ack=" + ack + ",renew=" + autoRenewing);

            // consume becomes true even when the client is null and nothing is consumed, so
            // callers count the purchase either way.
            if (!isSubs && isDonateSub) {
                if (billingClient != null) {
                    consumePurchase(purchase);
                }
                consume = true;
            } else {
                // Subscriptions and features are sent only when a client exists and the purchase
                // is not marked acknowledged; every early outcome goes straight to j().
                if (billingClient != null && !ack) {
                    String purchaseToken = purchase.b();
                    // A missing token throws out of handlePurchase, and through it out of a() or
                    // queryPurchases.
                    if (purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    i1.a_2 params = new i1.a_2();
                    params.a = purchaseToken;
                    com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) billingClient;
                    i1.e_2 result = null;
                    if (!client.a()) {
                        result = s_2.m;
                        j(result);
                    } else if (TextUtils.isEmpty(params.a)) {
                        q2.a_2.b("BillingClient", "Please provide a valid purchase token.");
                        result = s_2.j;
                        j(result);
                    } else if (!client.l) {
                        result = s_2.b;
                        j(result);
                    } else {
                        // This object is the listener handed to the submitted work; only a null
                        // Future leads to the direct j() call below.
                        Future future = client.g(new l_2(client, params, this), 30000L,
                                new q_2(this));
                        if (future == null) {
                            result = client.e();
                            j(result);
                        }
                    }
                }
            }
            Log.d("soldavo_netblocker", logPrefix + "handlePurchase:consumed=" + consume);
            // The toast depends only on the state: 1 gets the handled message and 2 the pending
            // one. Silent callers, such as the setup callback and refreshPurchaseCache, get
            // neither.
            if (purchase.a() == 1) {
                if (!silent) {
                    Toast.makeText(context, context.getResources().getString(R.string.donate_purchase_handled), Toast.LENGTH_SHORT).show();
                }
            } else if (purchase.a() == 2) {
                if (!silent) {
                    Toast.makeText(context, context.getResources().getString(R.string.donate_purchase_pending), Toast.LENGTH_LONG).show();
                }
            }
        }
        return consume;
    }


    /**
     * True only when getVpnStatus returns 1 and packageChecker reports com.android.vending blocked
     * for the current network type with argument 0; any other VPN status gives false.
     */
    public final boolean isGooglePlayBlocked() {
        if (preferences.getVpnStatus() == 1 &&
                packageChecker.isBlocked("com.android.vending", 0, preferences.getNetworkType())) {
            return true;
        }
        return false;
    }

    /**
     * A donation is any SKU in donateSkus or subscriptionSkus; feature SKUs and unknown ids give
     * false.
     */
    public final boolean isDonationSku(String sku) {
        boolean donate = donateSkus.contains(sku) || subscriptionSkus.contains(sku);
        return donate;
    }

    /**
     * Builds a one-item purchase request and, on success, starts ProxyBillingActivity with the
     * returned buy intent. Returns early with false when com.android.vending is blocked or there
     * is no client; a blocked com.google.android.gms only shows a warning and the launch goes on.
     * Otherwise returns true only when the final result's a field is 0.
     */
    public boolean launchPurchase(Activity activity, SkuDetails productDetails) {
        if (isGooglePlayBlocked()) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "launchPurchase: google play is blocked internet", "soldavo_netblocker");
            String appName = FeatureUtils.getAppLabel(context, "com.android.vending");
            Toast.makeText(context, String.format(context.getResources().getString(
                    R.string.donate_with_google_play_blocked), appName), Toast.LENGTH_LONG).show();
            return false;
        } else {
            if (preferences.getVpnStatus() == 1 &&
                    packageChecker.isBlocked("com.google.android.gms", 0, preferences.getNetworkType())) {
                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "launchPurchase: google play services is blocked internet", "soldavo_netblocker");
                String appName = FeatureUtils.getAppLabel(context, "com.google.android.gms");
                Toast.makeText(context, String.format(context.getResources().getString(
                        R.string.donate_with_google_play_services_blocked), appName), Toast.LENGTH_LONG).show();
            }
        }
        // Set before the client check, so a() sees the SKU of the last attempt even when that
        // attempt returned false here.
        launchingSku = productDetails.a();
        if (billingClient == null) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "launchPurchase:helper null", "soldavo_netblocker");
            return false;
        }

        // The list always holds exactly the one passed item; a null item would already have thrown
        // at productDetails.a() above.
        ArrayList<SkuDetails> skuDetails = new ArrayList<>();
        skuDetails.add(productDetails);

        if (skuDetails.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        } else {
            for (SkuDetails sku : skuDetails) {
                if (sku == null) {
                    throw new IllegalArgumentException("SKU cannot be null.");
                }
            }

            // With several SKUs, all must share one type and one c() value unless either side is
            // play_pass_subs.
            if (skuDetails.size() > 1) {
                SkuDetails first = skuDetails.get(0);
                String type = first.b();

                String packageName;
                for (SkuDetails skuDetail : skuDetails) {
                    if (!type.equals("play_pass_subs") && !skuDetail.b().equals("play_pass_subs") && !type.equals(skuDetail.b())) {
                        throw new IllegalArgumentException("SKUs should have the same type.");
                    }
                }

                packageName = first.c();

                for (SkuDetails skuDetail : skuDetails) {
                    if (!type.equals("play_pass_subs") && !skuDetail.b().equals("play_pass_subs") && !packageName.equals(skuDetail.c())) {
                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                    }
                }
            }

            // Only a and g carry data: a is true when the first SKU's c() is non-empty, and the
            // other fields are null, 0 or false. So of the client checks below, only a can trip
            // the extra-params test, and the oldSkus test finds null.
            i1.d_2 params = new i1.d_2();
            params.a = !skuDetails.get(0).c().isEmpty();
            params.b = null;
            params.e = null;
            params.c = null;
            params.d = null;
            params.f = 0;
            params.g = skuDetails;
            params.h = false;

            com.android.billingclient.api.a_2 client = billingClient;
            com.android.billingclient.api.b_2 clientImpl = (com.android.billingclient.api.b_2) client;
            i1.e_2 dialogResult = null;
            boolean ret = false;
            // Each early failure passes its result to a(result, null) on the object reached
            // through clientImpl.d.f, sets ret, and goes on to the shared log and return at the
            // end.
            if (!clientImpl.a()) {
                dialogResult = s_2.m;
                ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                ret = true;
            } else {
                ArrayList skuDetailsList = new ArrayList();
                skuDetailsList.addAll(params.g);
                SkuDetails sd = (SkuDetails) skuDetailsList.get(0);
                String skuType = sd.b();
                // A subs SKU needs h on the client; with h false the request stops with s_2.o.
                if (skuType.equals("subs") && !clientImpl.h) {
                    q2.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                    dialogResult = s_2.o;
                    ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                    ret = true;
                } else {
                    String oldSkus = params.c;
                    if (oldSkus != null && !clientImpl.i) {
                        q2.a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
                        dialogResult = s_2.p;
                        ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                        ret = true;
                    } else if ((params.h || params.b != null || params.e != null || params.f != 0 || params.a) && !clientImpl.k) {
                        q2.a_2.b("BillingClient", "Current client doesn't support extra params for buy intent.");
                        dialogResult = s_2.g;
                        ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                        ret = true;
                    } else if (skuDetailsList.size() > 1 && !clientImpl.p) {
                        q2.a_2.b("BillingClient", "Current client doesn't support multi-item purchases.");
                        dialogResult = s_2.q;
                        ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                        ret = true;
                    } else {
                        String skusToString = "";

                        Future future;
                        // Builds a comma-separated list of the SKUs' string forms, used only in
                        // log text; a single item gets no comma.
                        for (int i = 0; i < skuDetailsList.size(); ++i) {
                            skusToString = String.valueOf(skusToString).concat(String.valueOf(skuDetailsList.get(i)));
                            if (i < skuDetailsList.size() - 1) {
                                skusToString = String.valueOf(skusToString).concat(", ");
                            }
                        }

                        q2.a_2.a("BillingClient",
                                d.f_2.a(
                                        new StringBuilder(skusToString.length() + 41 + skuType.length()), "Constructing buy intent for ",
                                        skusToString, ", item type: ", skuType));

                        Callable callable;
                        // With k set, the request details go into extraParams for an e0_2
                        // callable; without k, one of two l_2 constructors is used, chosen by
                        // whether oldSkus is set.
                        if (clientImpl.k) {
                            boolean isBillingProgramAvailable = clientImpl.l;
                            boolean willDisplayAlternateBillingDialog = clientImpl.q;
                            String playBillingLibraryVersion = clientImpl.b;
                            // Only non-default params fields become keys, and with the defaults
                            // set above none of them are added.
                            Bundle extraParams = new Bundle();
                            extraParams.putString("playBillingLibraryVersion", playBillingLibraryVersion);
                            if (params.f != 0) {
                                extraParams.putInt("prorationMode", params.f);
                            }
                            if (!TextUtils.isEmpty(params.b)) {
                                extraParams.putString("accountId", params.b);
                            }
                            if (!TextUtils.isEmpty(params.e)) {
                                extraParams.putString("obfuscatedProfileId", params.e);
                            }
                            if (params.h) {
                                extraParams.putBoolean("vr", true);
                            }
                            if (!TextUtils.isEmpty(params.c)) {
                                extraParams.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{params.c})));
                            }
                            if (!TextUtils.isEmpty(params.d)) {
                                extraParams.putString("oldSkuPurchaseToken", params.d);
                            }
                            if (!TextUtils.isEmpty((CharSequence) null)) {
                                extraParams.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty((CharSequence) null)) {
                                extraParams.putString("paymentsPurchaseParams", null);
                            }
                            // enablePendingPurchases is added only when both l and q are true on
                            // the client.
                            if (isBillingProgramAvailable && willDisplayAlternateBillingDialog) {
                                extraParams.putBoolean("enablePendingPurchases", true);
                            }

                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                            ArrayList<String> skuOfferTokens = new ArrayList<>();
                            ArrayList<String> skuOfferIds = new ArrayList<>();
                            ArrayList<Integer> skuOfferTypes = new ArrayList<>();

                            boolean containsOfferTokens = false;
                            boolean containsOfferIds = false;
                            boolean containsOfferTypes = false;

                            // The three offer lists get one entry per SKU, empty or 0 when absent,
                            // so index i lines up with SKU i; skuDetailsTokens takes only
                            // non-empty tokens.
                            int detailsCount = skuDetailsList.size();
                            for (int i = 0; i < detailsCount; i++) {
                                SkuDetails detail = (SkuDetails) skuDetailsList.get(i);
                                if (!detail.b.optString("skuDetailsToken").isEmpty()) {
                                    skuDetailsTokens.add(detail.b.optString("skuDetailsToken"));
                                }

                                String offerIdToken = detail.a;
                                String offerId = "";

                                // detail.a is parsed as JSON only to read offer_id_token; a parse
                                // failure leaves the id empty instead of stopping the launch.
                                try {
                                    JSONObject offerIdTokenJson = new JSONObject(offerIdToken);
                                    offerId = offerIdTokenJson.optString("offer_id_token");
                                } catch (JSONException e) {
                                }

                                String skuOfferId = detail.b.optString("offer_id");
                                int skuOfferType = detail.b.optInt("offer_type");
                                skuOfferTokens.add(offerId);
                                // Each contains flag stays true once any SKU has a value, and the
                                // whole list is then sent. Example: one SKU with an empty offer_id
                                // and an offer_type of 0 sends neither list.
                                containsOfferTokens = !TextUtils.isEmpty(offerId) || containsOfferTokens;
                                skuOfferIds.add(skuOfferId);
                                containsOfferIds = !TextUtils.isEmpty(skuOfferId) || containsOfferIds;
                                skuOfferTypes.add(skuOfferType);
                                containsOfferTypes = skuOfferType != 0 || containsOfferTypes;
                            }

                            if (!skuDetailsTokens.isEmpty()) {
                                extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                            }

                            // On a client without n, offer tokens end the launch here: the result
                            // is passed on as in the other early failures, and the method returns
                            // with its own log, bypassing ret.
                            if (containsOfferTokens) {
                                if (clientImpl.n) {
                                    extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", skuOfferTokens);
                                } else {
                                    // Offer tokens are not supported: report and stop here
                                    dialogResult = s_2.h;
                                    ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                                    Log.i("soldavo_netblocker", logPrefix + "launchPurchase:" + dialogResult.a + ", " + dialogResult.b);
                                    return dialogResult.a == 0;
                                }
                            }

                            if (containsOfferIds) {
                                extraParams.putStringArrayList("SKU_OFFER_ID_LIST", skuOfferIds);
                            }

                            if (containsOfferTypes) {
                                extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", skuOfferTypes);
                            }

                            // Records whether skuPackageName was added, for the billingMode choice
                            // below.
                            boolean hasSkuPackageName = false;
                            if (!TextUtils.isEmpty(sd.c())) {
                                extraParams.putString("skuPackageName", sd.c());
                                hasSkuPackageName = true;
                            }

                            if (!TextUtils.isEmpty((CharSequence) null)) {
                                extraParams.putString("accountName", null);
                            }

                            // The first SKU travels as sd; only the SKUs after it go into
                            // additionalSkus and additionalSkuTypes, in order.
                            if (skuDetailsList.size() > 1) {
                                ArrayList<String> additionalSkusList = new ArrayList<>(skuDetailsList.size() - 1);
                                ArrayList<String> additionalSkuTypesList = new ArrayList<>(skuDetailsList.size() - 1);

                                for (int i = 1; i < skuDetailsList.size(); ++i) {
                                    additionalSkusList.add(((SkuDetails) skuDetailsList.get(i)).a());
                                    additionalSkuTypesList.add(((SkuDetails) skuDetailsList.get(i)).b());
                                }

                                extraParams.putStringArrayList("additionalSkus", additionalSkusList);
                                extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypesList);
                            }

                            // A PROXY_PACKAGE extra on the launching activity's intent is
                            // forwarded, along with that package's versionName, or the text
                            // package not found when the package manager cannot find it.
                            if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                String proxyPackageName = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                extraParams.putString("proxyPackage", proxyPackageName);

                                try {
                                    extraParams.putString("proxyPackageVersion",
                                            clientImpl.e.getPackageManager().getPackageInfo(proxyPackageName, 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    extraParams.putString("proxyPackageVersion", "package not found");
                                }
                            }

                            // Precedence: o with skuPackageName present gives 15, else l gives 9,
                            // else h gives 7, else 6. Example: with o false and l true the mode is
                            // 9, whatever skuPackageName holds.
                            int billingMode;
                            if (clientImpl.o && hasSkuPackageName) {
                                billingMode = 15;
                            } else if (clientImpl.l) {
                                billingMode = 9;
                            } else if (params.h) {
                                billingMode = 7;
                            } else {
                                billingMode = 6;
                            }

                            callable = new e0_2(clientImpl, billingMode, sd, skuType, params, extraParams);
                        } else if (oldSkus != null) {
                            callable = new l_2(clientImpl, params, sd);
                        } else {
                            callable = new l_2(clientImpl, sd, skuType);
                        }

                        // The callable gets a 5000 ms budget in g, and the result is awaited for
                        // the same 5000 ms. A TimeoutException or CancellationException maps to
                        // s_2.n and any other exception to s_2.m; a null Future from g makes get
                        // throw a NullPointerException, which lands in the generic catch.
                        future = clientImpl.g(callable, 5000L, null);

                        try {
                            Bundle result = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            // A nonzero code read from the returned Bundle is wrapped with its
                            // debug message and passed to clientImpl.f, and the method then
                            // returns false because a is nonzero.
                            int responseCode = q2.a_2.d(result, "BillingClient");
                            String responseDebugMessage = q2.a_2.e(result, "BillingClient");
                            if (responseCode != 0) {
                                q2.a_2.b("BillingClient", new StringBuilder(52).append("Unable to buy item, Error response code: ").append(responseCode).toString());
                                dialogResult = new i1.e_2();
                                dialogResult.a = responseCode;
                                dialogResult.b = responseDebugMessage;
                                clientImpl.f(dialogResult);
                            } else {
                                // On success, the pending intent stored under BUY_INTENT is placed
                                // in an explicit intent for ProxyBillingActivity, which is started
                                // from the caller's activity.
                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                PendingIntent pendingIntent = (PendingIntent) result.getParcelable("BUY_INTENT");
                                intent.putExtra("BUY_INTENT", pendingIntent);
                                activity.startActivity(intent);
                                dialogResult = s_2.l;
                            }
                        } catch (TimeoutException | CancellationException e) {
                            q2.a_2.b("BillingClient", new StringBuilder(68 + String.valueOf(skusToString).length()).append("Time out while launching billing flow: ; for sku: ").append(skusToString).append("; try to reconnect").toString());
                            dialogResult = s_2.n;
                            ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                        } catch (Exception e) {
                            q2.a_2.b("BillingClient", new StringBuilder(69 + String.valueOf(skusToString).length()).append("Exception while launching billing flow: ; for sku: ").append(skusToString).append("; try to reconnect").toString());
                            dialogResult = s_2.m;
                            ((w_2) clientImpl.d.f).a.a(dialogResult, null);
                        }
                        ret = true;
                    }
                }
            }
            Log.i("soldavo_netblocker", logPrefix + "launchPurchase:" + dialogResult.a + ", " + dialogResult.b);
            // Every path that reaches this line has set ret, so the answer rests on the a field of
            // the last result.
            return ret && dialogResult.a == 0;
        }
    }

    /**
     * Receives the result of acknowledging a purchase.
     *
     * @param result the billing result of the acknowledge request
     **/
    @Override
    public void j(i1.e_2 result) {
        Log.d("soldavo_netblocker", logPrefix + "onAcknowledgePurchaseResponse:"
                + result.a + ", " + result.b);
    }

    // type = inapp, subs
    public final int queryPurchases(String type, boolean silent, boolean check) {
        // Re-applies each purchase the client returns for this type through handlePurchase, and
        // returns how many were consumable donations. With check set, it also records which
        // feature SKUs appeared and afterwards turns off each feature flag whose SKU was absent. A
        // null client, a null result or a null list returns 0.
        int total = 0;
        if (billingClient == null) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: client null", "soldavo_netblocker");
        } else {
            Log.d("soldavo_netblocker", logPrefix + "queryPurchases: type=" + type + ", silent=" + silent + ", check=" + check);
            // c(type) is read inline on the calling thread, and its list is used whatever b.a
            // holds; that value is only logged.
            Purchase.a_2 purchasesResult = billingClient.c(type);
            if (purchasesResult != null) {
                Log.d("soldavo_netblocker", logPrefix + "queryPurchases: type=" + type + ", res=" + purchasesResult.b.a);
                List<Purchase> purchaseList = purchasesResult.a;
                if (purchaseList != null) {
                    Log.d("soldavo_netblocker", logPrefix + "queryPurchases: purchases=" + purchaseList.size());
                    boolean hasPurchased_AutoBlockNewApps = false;
                    boolean hasPurchased_ViewBlockedDataUsage = false;
                    boolean hasPurchased_BlockPerNetworkType = false;
                    boolean hasPurchased_Profiles = false;
                    boolean hasPurchased_QuickSettings = false;
                    boolean hasPurchased_ProfilesWidget = false;
                    boolean hasPurchased_BlockSchedulerWidget = false;
                    boolean hasPurchased_HideAds = false;
                    boolean hasPurchased_CreateGroup = false;
                    // Null entries are skipped; handlePurchase runs for every other entry, writing
                    // flags and showing toasts unless silent, before the check bookkeeping.
                    for (Purchase purchase : purchaseList) {
                        if (purchase != null) {
                            if (handlePurchase(purchase, silent)) {
                                total++;
                            }
                            // check only records presence: flags stay false for SKUs missing from
                            // this type's list, so running check with a list that holds no feature
                            // purchases turns every feature off below.
                            if (check) {
                                String giftSku = purchase.c();
                                if (featureSkus.get(0).equals(giftSku)) {
                                    hasPurchased_AutoBlockNewApps = true;
                                } else if (featureSkus.get(1).equals(giftSku)) {
                                    hasPurchased_ViewBlockedDataUsage = true;
                                } else if (featureSkus.get(2).equals(giftSku)) {
                                    hasPurchased_BlockPerNetworkType = true;
                                } else if (featureSkus.get(3).equals(giftSku)) {
                                    hasPurchased_Profiles = true;
                                } else if (featureSkus.get(4).equals(giftSku)) {
                                    // nothing is tracked for this feature
                                } else if (featureSkus.get(5).equals(giftSku)) {
                                    hasPurchased_QuickSettings = true;
                                } else if (featureSkus.get(6).equals(giftSku)) {
                                    hasPurchased_ProfilesWidget = true;
                                } else if (featureSkus.get(7).equals(giftSku)) {
                                    hasPurchased_BlockSchedulerWidget = true;
                                } else if (featureSkus.get(8).equals(giftSku)) {
                                    // A purchase at index 8 is consumed when its purchaseTime is
                                    // past the threshold and more than 30 days old. Example: with
                                    // purchaseTime T above the threshold, now at T plus 31 days
                                    // consumes it and T plus 10 days keeps it; either way the
                                    // feature counts as present for this pass.
                                    if ((purchase.c.optLong("purchaseTime") > 1619506800000L)
                                            && (System.currentTimeMillis() > purchase.c.optLong("purchaseTime") + TimeUnit.DAYS.toMillis(30))) {
                                        consumePurchase(purchase);
                                    }
                                    hasPurchased_HideAds = true;
                                } else if (featureSkus.get(9).equals(giftSku)) {
                                    hasPurchased_CreateGroup = true;
                                }
                            }
                        }
                    }

                    // Each absent feature is set false, and only a setter returning true is logged
                    // as refunded; present features stay as handlePurchase set them.
                    if (check) {
                        if (!hasPurchased_AutoBlockNewApps) {
                            if (preferences.setPurchasedAutoBlockNewApps(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: AutoBlockNewApps refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_ViewBlockedDataUsage) {
                            if (preferences.setPurchasedViewBlockedDataUsage(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: ViewBlockedDataUsage refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_BlockPerNetworkType) {
                            if (preferences.setPurchasedBlockPerNetworkType(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: BlockPerNetworkType refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_Profiles) {
                            if (preferences.setPurchasedProfiles(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: Profiles refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_QuickSettings) {
                            if (preferences.setPurchasedQuickSettings(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: PurchasedQuickSettings refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_ProfilesWidget) {
                            if (preferences.setPurchasedProfilesWidget(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: PurchasedProfilesWidget refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_BlockSchedulerWidget) {
                            if (preferences.setPurchasedBlockScheduler(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: PurchasedBlockScheduler refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_HideAds) {
                            if (preferences.setPurchasedHideAds(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: HideAds refunded", "soldavo_netblocker");
                            }
                        }

                        if (!hasPurchased_CreateGroup) {
                            if (preferences.setPurchasedCreateGroup(false)) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "queryPurchases: CreateGroup refunded", "soldavo_netblocker");
                            }
                        }
                    }
                }
            }
        }
        return total;
    }


    /**
     * Runs both types with check off, so it can grant feature flags but never revoke them; the
     * total is the count of consumable donations over both types. Example: one one-time donation
     * and one monthly donation give 1.
     */
    public int queryAllPurchases(boolean silent) {
        int total = 0;
        total += queryPurchases("inapp", silent, false);
        total += queryPurchases("subs", silent, false);
        return total;
    }

    /**
     * Calls b once per type on the client; each callback logs the returned records and then
     * silently re-reads current purchases, whatever result code it received. Only the inapp
     * callback uses check, so feature revocation follows the in-app list alone.
     */
    public void refreshPurchaseCache() {
        if (billingClient == null) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "refreshCacheAndRecheckPurchases: client null", "soldavo_netblocker");
        } else {
            Log.d("soldavo_netblocker", logPrefix + "refreshCacheAndRecheckPurchases: queryPurchaseHistoryAsync");
            try {
                // An exception from either call is logged; if the first call throws, the subs call
                // is not made.
                billingClient.b("inapp", new i_2() {
                    @Override
                    public void a(i1.e_2 result, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        Log.d("soldavo_netblocker", logPrefix + "onPurchaseHistoryResponse: INAPP: result=" + result.a + ", " + result.b);
                        if (purchaseHistoryRecordList != null) {
                            Log.d("soldavo_netblocker", logPrefix + "onPurchaseHistoryResponse: INAPP: size=" + purchaseHistoryRecordList.size());
                            for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                                Log.d("soldavo_netblocker", logPrefix + "onPurchaseHistoryResponse: INAPP: record=" + record.toString());
                            }
                        }
                        queryPurchases("inapp", true, true);
                    }
                });

                billingClient.b("subs", new i_2() {
                    @Override
                    public void a(i1.e_2 result, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        Log.d("soldavo_netblocker", logPrefix + "onPurchaseHistoryResponse: SUBS: result=" + result.a + ", " + result.b);
                        if (purchaseHistoryRecordList != null) {
                            Log.d("soldavo_netblocker", logPrefix + "onPurchaseHistoryResponse: SUBS: size=" + purchaseHistoryRecordList.size());
                            for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                                Log.d("soldavo_netblocker", logPrefix + "onPurchaseHistoryResponse: SUBS: record=" + record.toString());
                            }
                        }
                        queryPurchases("subs", true, false);
                    }
                });
            } catch (Exception e) {
                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "refreshCacheAndRecheckPurchases: error: ", e, "soldavo_netblocker");
            }
        }
    }

    /**
     * Creates a new client on every call, stores it in billingClient, and runs the connection
     * steps inline. A given setupListener replaces the default callback that loads purchases and
     * product details; a null purchasesListener becomes this object and is passed to the client's
     * constructor.
     */
    public void startConnection(
            List<String> inAppSkus, List<String> subSkus,
            i1.c_2 setupListener, j_2 purchasesListener) {

        Log.d("soldavo_netblocker", logPrefix + "startConnection");
        Context appContext = this.context;
        if (purchasesListener == null) {
            purchasesListener = this;
        }
        // The context comes from the constructor; a null one throws before any client exists.
        if (appContext == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        } else {
            com.android.billingclient.api.b_2 client = new com.android.billingclient.api.b_2(null, appContext, purchasesListener);
            this.billingClient = client;
            // The default callback handles success (a of 0) by silently re-applying purchases,
            // then resetting productDetails and the loaded flags before querying; on failure it
            // picks a toast and calls onQueryFailed. Toasts are skipped when endConnection has
            // nulled billingClient in the meantime.
            i1.c_2 setupCallback = setupListener != null ? setupListener : new i1.c_2() {
                @Override
                public void a(i1.e_2 result) {
                    Log.d("soldavo_netblocker", logPrefix + "onBillingSetupFinished:"
                            + (billingClient == null) + "," + result.a + ", " + result.b);

                    if (result.a == 0) {
                        if (billingClient != null) {
                            // Silent, so re-applied purchases show no toasts; the returned count
                            // is ignored here.
                            queryAllPurchases(true);

                            boolean inApps = inAppSkus != null;
                            boolean subs = subSkus != null;
                            // Both flags start true so that a null list counts as done; each flag
                            // is cleared just before its own query, and a type with no list is
                            // never queried.
                            subsDetailsLoaded = true;
                            inAppDetailsLoaded = true;
                            productDetails = new ArrayList<>();

                            Log.d("soldavo_netblocker", logPrefix + "getProductList: querying...");
                            if (inApps) {
                                inAppDetailsLoaded = false;
                                queryProductDetails(inAppSkus, false);
                            }
                            if (subs) {
                                subsDetailsLoaded = false;
                                queryProductDetails(subSkus, true);
                            }
                        }
                    } else {
                        // An a of 3 gets the billing-unavailable message; any other failure names
                        // com.android.vending when it is blocked, otherwise shows the disconnected
                        // text, and every failure ends in onQueryFailed.
                        if (result.a == 3) {
                            if (billingClient != null) {
                                Toast.makeText(context, context.getResources().getString(R.string.donate_billing_unavailable), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (isGooglePlayBlocked()) {
                                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logPrefix, "startConnection: google play is blocked internet", "soldavo_netblocker");
                                if (billingClient != null) {
                                    String appName = FeatureUtils.getAppLabel(context, "com.android.vending");
                                    Toast.makeText(context, String.format(context.getResources().getString(
                                            R.string.donate_with_google_play_blocked), appName), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (billingClient != null) {
                                    Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_disconnected), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onQueryFailed();
                        }
                    }
                }

                // Disconnect callback: shows the same disconnected toast and calls onQueryFailed
                // as a setup failure does; nothing here reconnects.
                @Override
                public void b() {
                    Log.e("soldavo_netblocker", logPrefix + "onBillingServiceDisconnected:" + (billingClient == null));
                    if (billingClient != null) {
                        Toast.makeText(context, context.getResources().getString(R.string.donate_play_billing_disconnected), Toast.LENGTH_LONG).show();
                    }
                    if (listener != null) {
                        listener.onQueryFailed();
                    }
                }
            };
            i1.e_2 setupResult;
            // a() true reports s_2.l, state 1 reports s_2.d and state 3 reports s_2.m; only other
            // states start a bind. Since the client was just constructed, the path taken depends
            // on the state its constructor sets.
            if (client.a()) {
                q2.a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
                setupResult = s_2.l;
            } else {
                int state = client.a;
                if (state == 1) {
                    q2.a_2.b("BillingClient", "Client is already in the process of connecting to billing service.");
                    setupResult = s_2.d;
                } else if (state == 3) {
                    q2.a_2.b("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                    setupResult = s_2.m;
                } else {
                    // State 1 is set before binding and reset to 0 below on every path that does
                    // not bind.
                    client.a = 1;
                    a0_2 setup = client.d;
                    w_2 receiver = (w_2) setup.f;
                    Context receiverContext = (Context) setup.e;
                    IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // The PURCHASES_UPDATED receiver is registered only once per receiver object,
                    // guarded by receiver.b.
                    if (!receiver.b) {
                        receiverContext.registerReceiver((w_2) receiver.c.f, intentFilter);
                        receiver.b = true;
                    }

                    q2.a_2.a("BillingClient", "Starting in-app billing setup.");
                    // The r_2 connection keeps setupCallback; after a successful bind this method
                    // returns without calling setupCallback itself.
                    client.g = new r_2(client, setupCallback);
                    Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    billingIntent.setPackage("com.android.vending");
                    // Resolves the bind action within com.android.vending, and binds only when the
                    // first match belongs to that package and names a class.
                    List<ResolveInfo> intentServices = client.e.getPackageManager().queryIntentServices(billingIntent, 0);
                    if (intentServices != null && !intentServices.isEmpty()) {
                        ServiceInfo serviceInfo = intentServices.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String className = serviceInfo.name;
                            if ("com.android.vending".equals(packageName) && className != null) {
                                ComponentName component = new ComponentName(packageName, className);
                                Intent explicitServiceIntent = new Intent(billingIntent);
                                explicitServiceIntent.setComponent(component);
                                explicitServiceIntent.putExtra("playBillingLibraryVersion", client.b);
                                // Flag 1 is Context.BIND_AUTO_CREATE; a true return ends the
                                // method, while false logs and falls through to the unavailable
                                // path.
                                if (client.e.bindService(explicitServiceIntent, client.g, 1)) {
                                    q2.a_2.a("BillingClient", "Service was bonded successfully.");
                                    return;
                                }
                                q2.a_2.b("BillingClient", "Connection to Billing service is blocked.");
                            } else {
                                q2.a_2.b("BillingClient", "The device doesn't have valid Play Store.");
                            }
                        }
                    }

                    // Any failure to resolve or bind resets the state to 0 and reports s_2.c.
                    client.a = 0;
                    q2.a_2.a("BillingClient", "Billing service unavailable on device.");
                    setupResult = s_2.c;
                }
            }
            // Every outcome other than a bind is delivered synchronously on the calling thread, so
            // the default callback's toasts and queries can run before startConnection returns.
            setupCallback.a(setupResult);
        }
    }
}
