/*
 * Runs a scheduled job on a private HandlerThread that waits for pending donation purchases to be
 * consumed. onCreate starts the thread and PurchaseHandler, whose constructor opens a billing
 * connection with listeners that report back to it. onStartJob reads the expected count from the
 * job extras and schedules message 1, which counts pending one-time purchases and asks the helper
 * to query all purchases; ConsumeListener then lowers the pending count. finishJob, called from
 * here and from the listeners, closes the connection and posts message 2, which reports the job
 * finished to the system at most once per handler.
 */
package app.soldavo.android.netblocker.billing;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import main.BuilderErrorLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingJobService extends JobService {
    public HandlerThread handlerThread;
    public PurchaseHandler handler;
    public JobParameters jobParameters;
    /**
     * Used as the expected consume count when onStartJob receives no parameters.
     */
    public static final int DEFAULT_CONSUME_COUNT = 0;


    /**
     * Its counters are written both on the handler thread and from listener callbacks.
     * requestedConsumeCount is the number of consume responses expected, pendingConsumeCount
     * counts down on each success, and consumedCount counts every response in the current pass.
     */
    public static class PurchaseHandler extends Handler {
        public BillingManager billingHelper;
        public AtomicInteger pendingConsumeCount = new AtomicInteger(0);
        public AtomicInteger requestedConsumeCount = new AtomicInteger(0);
        public AtomicInteger consumedCount = new AtomicInteger(0);
        /**
         * cancelRequested flips once, in finishJob, and from then on blocks new passes and further
         * finish messages. jobHandled records that at least one consume succeeded, and onStopJob
         * uses it to decide on rescheduling.
         */
        public AtomicBoolean cancelRequested = new AtomicBoolean(false);
        public AtomicBoolean jobHandled = new AtomicBoolean(false);
        public BillingJobService service;
        public Context context;
        public String logTag;
        /**
         * Delay before each run of message 1, counted from when startHandlingPurchases is called.
         */
        public static final long HANDLE_DELAY_MS = TimeUnit.SECONDS.toMillis(30);

        public PurchaseHandler(Context context, BillingJobService service, Looper looper) {
            super(looper);
            this.logTag = "BillingJobService:" + PurchaseHandler.class.getSimpleName() + ":";
            this.context = context;
            this.service = service;
            stopBillingHelper();
            try {
                // BillingLogListener only logs product events. Consume results, which drive the
                // job, arrive through fallbackListener, while setup results and purchase updates
                // go to the two listeners passed to startConnection; no SKU lists are passed,
                // unlike in BillingActivity.
                billingHelper = new BillingManager(this.context, logTag, new BillingLogListener(this));
                billingHelper.fallbackListener = new ConsumeListener(this);
                billingHelper.startConnection(null, null, new SetupListener(this), new PurchaseUpdateListener(this));
            } catch (Exception ex) {
                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "initBillingHelper: ", ex, "devuser_netblocker");
                // Posts message 2 while jobParameters is still null, so nothing is reported to the
                // system yet, but cancelRequested is now set.
                finishJob(false);
            }
        }

        /**
         * Synchronized with startHandlingPurchases so that no pass can be scheduled between
         * setting the cancel flag and removing message 1. Every call closes the connection, but
         * only the first call posts message 2, and it posts nothing when the looper thread is
         * dead. Sending at the front of the queue lets the finish message run before other queued
         * work.
         */
        public synchronized void finishJob(boolean reschedule) {
            stopBillingHelper();
            if (cancelRequested.getAndSet(true)) return;
            if (!getLooper().getThread().isAlive()) return;
            removeMessages(1);
            Message m = obtainMessage();
            m.what = 2;
            m.arg1 = (reschedule) ? 1 : 0;
            sendMessageAtFrontOfQueue(m);
        }

        /**
         * Both counters are reset to consumeCount, so a retry from ConsumeListener starts from the
         * remaining pending count; message 1 then runs HANDLE_DELAY_MS later.
         */
        public synchronized void startHandlingPurchases(int consumeCount) {
            if (!getLooper().getThread().isAlive()) {
                Log.d("devuser_netblocker", logTag + "startHandlePurchases:thread not alive");
                return;
            }

            if (cancelRequested.get()) {
                Log.d("devuser_netblocker", logTag + "startHandlePurchases:requested cancel");
                return;
            }

            requestedConsumeCount.set(consumeCount);
            pendingConsumeCount.set(consumeCount);

            Message m = Message.obtain();
            m.what = 1;
            m.arg1 = consumeCount;
            sendMessageDelayed(m, HANDLE_DELAY_MS);
        }

        public final void stopBillingHelper() {
            try {
                if (billingHelper != null) {
                    billingHelper.endConnection();
                    billingHelper = null;
                }
            } catch (Exception ex) {
                BuilderErrorLogger.appendAndLogError(new StringBuilder(), logTag, "stopBillingHelper: ", ex, "devuser_netblocker");
            }
        }

        // Message 1 handles pending purchases, message 2 finishes the job
        @Override
        public void handleMessage(Message msg) {
            Log.d("devuser_netblocker", logTag + "handleMessage:msg=" + msg.what);
            int pendingRequestCount = 0;
            switch (msg.what) {
                case 2:
                    // arg1 carries the reschedule flag set in finishJob. With no parameters stored
                    // yet, for example when setup failed during onCreate, nothing is reported.
                    boolean reschedule = msg.arg1 == 1;
                    BillingJobService jobService = this.service;
                    Log.d("devuser_netblocker", "BillingJobService:" + "jobFinishedInternal: reschedule=" + reschedule
                            + ",param=" + (jobService.jobParameters != null));
                    JobParameters params = jobService.jobParameters;
                    if (params != null) {
                        jobService.jobFinished(params, reschedule);
                    }
                    break;

                case 1:
                    // With the connection closed there is nothing to query. finishJob(true) asks
                    // for a reschedule unless an earlier finishJob call has already set
                    // cancelRequested.
                    if (this.billingHelper == null) {
                        Log.d("devuser_netblocker", logTag + "handleMessage:client null");
                        finishJob(true);
                        break;
                    }

                    // consumedCount restarts at zero on every pass, so ConsumeListener compares
                    // only this pass's responses with requestedConsumeCount.
                    consumedCount.set(0);
                    BillingManager helper = this.billingHelper;
                    com.android.billingclient.api.a_2 client = helper.billingClient;
                    if (client == null) {
                        BuilderErrorLogger.appendAndLogError(new StringBuilder(), helper.logPrefix, "countPendingConsumePurchases: client null",
                                "devuser_netblocker");
                    } else {
                        // The count covers purchases from client.c("inapp") whose c() is a known
                        // donation SKU and not a subscription SKU, and whose a() equals 2. A null
                        // client, result or list leaves the count at zero.
                        Purchase.a_2 purchasesResult = client.c("inapp");
                        if (purchasesResult != null) {
                            List<Purchase> purchases = purchasesResult.a;
                            if (purchases != null) {
                                // Count pending one-time purchases of known products
                                for (Purchase purchase : purchases) {
                                    if (purchase != null) {
                                        boolean known = helper.isDonationSku(purchase.c());
                                        if (!BillingManager.subscriptionSkus.contains(purchase.c()) && known
                                                && purchase.a() == 2) {
                                            pendingRequestCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The expected count only grows here. For example, consume_total 1 with 3
                    // matching purchases raises both counters to 3, while finding 0 keeps the
                    // requested 1.
                    if (pendingRequestCount > requestedConsumeCount.get()) {
                        Log.e("devuser_netblocker", logTag + "handleMessage:consume=" + requestedConsumeCount.get() + " >> " + pendingRequestCount);
                        requestedConsumeCount.set(pendingRequestCount);
                        pendingConsumeCount.set(pendingRequestCount);
                    }
                    // pendingRequestCount is reused for the helper's return value. A result below
                    // 1 ends the job without rescheduling; otherwise the job waits for
                    // ConsumeListener.
                    pendingRequestCount = billingHelper.queryAllPurchases(true);
                    if (pendingRequestCount < 1) {
                        Log.d("devuser_netblocker", logTag + "handleMessage:no request consume");
                        finishJob(false);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("devuser_netblocker", "BillingJobService:" + "onStartJob: " + (params != null));
        // Billing setup may already have failed in onCreate, before params were known: done.
        if (handler.cancelRequested.get()) return false;
        // Stored for message 2, which passes it to jobFinished; returning true keeps the job
        // running until then.
        this.jobParameters = params;
        int consumeCount = (params != null)
                ? params.getExtras().getInt("consume_total") : DEFAULT_CONSUME_COUNT;
        handler.startHandlingPurchases(consumeCount);
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        boolean handled;
        // Locks the handler the same way finishJob and startHandlingPurchases do.
        synchronized (handler) {
            handled = handler.jobHandled.get();
        }
        Log.d("devuser_netblocker", "BillingJobService:onStopJob:handled=" + handled);
        // When no consume has succeeded, rescheduling is requested both through finishJob and
        // through the return value; after one success the job is dropped.
        handler.finishJob((!handled));
        return !handled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("devuser_netblocker", "BillingJobService:onCreate");
        this.handlerThread = new HandlerThread("BillingJobService_TaskHandlerThread");
        this.handlerThread.start();
        // The handler is bound to the new thread's looper, so message handling runs off the main
        // thread; its constructor also opens the billing connection.
        this.handler = new PurchaseHandler(this, this, this.handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        Log.d("devuser_netblocker", "BillingJobService:onDestroy");
        // Pending passes and finish messages are removed under the handler lock before the thread
        // quits, so none of them is left queued.
        synchronized (this.handler) {
            this.handler.removeMessages(1);
            this.handler.removeMessages(2);
        }
        this.handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("devuser_netblocker", "BillingJobService:onStartCommand");
        // Only logs the action, if one is present, and defers to JobService either way.
        if (intent == null || intent.getAction() == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Log.d("devuser_netblocker", "BillingJobService:" + "onStartCommand: action=" + intent.getAction());
        return super.onStartCommand(intent, flags, startId);
    }
}
