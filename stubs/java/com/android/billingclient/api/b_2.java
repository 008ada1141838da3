// Stand-in for the Play Billing library's BillingClient implementation, answering as a device
// without the Play Store: it never binds a billing service, never becomes ready by itself, and
// every query answers with no purchases (a null list). Nothing is ever purchased through it.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import i1.e_2;
import i1.i_2;
import i1.j_2;
import i1.r_2;
import i1.s_2;
import i1.w_2;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import k.a0_2;

public class b_2 extends a_2 {
    // connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed
    public int a;
    // playBillingLibraryVersion
    public String b;
    // PURCHASES_UPDATED receiver holder
    public a0_2 d;
    // client context
    public Context e;
    // the bound billing service (there is none here)
    public Object f;
    // service connection
    public r_2 g;
    // feature flags reported by a connected service
    public boolean h;
    public boolean i;
    public boolean k;
    public boolean l;
    public boolean n;
    public boolean o;
    public boolean p;
    public boolean q;
    // worker pool
    public ExecutorService r;

    public b_2(String versionOverride, Context context, j_2 listener) {
        Context appContext = context.getApplicationContext();
        this.a = 0;
        this.b = versionOverride != null ? versionOverride : "stand-in";
        this.e = appContext != null ? appContext : context;
        this.d = new a0_2(this.e, listener);
    }

    @Override
    public boolean a() {
        return a == 2 && f != null && g != null;
    }

    @Override
    public void b(String skuType, i_2 listener) {
        listener.a(a() ? s_2.c : s_2.m, null);
    }

    @Override
    public Purchase.a_2 c(String skuType) {
        return new Purchase.a_2(a() ? s_2.c : s_2.m, null);
    }

    // Result for a task that could not be started.
    public e_2 e() {
        return (a == 0 || a == 3) ? s_2.m : new e_2(6, "An internal error occurred.");
    }

    // Delivers a result to the purchases listener on the main thread.
    public void f(final e_2 result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((w_2) d.f).a.a(result, null);
            }
        });
    }

    // Runs a task on the worker pool; onTimeout runs if it is not done in time. Null if it can't start.
    public Future<?> g(Callable<?> task, long timeoutMs, final Runnable onTimeout) {
        if (r == null) {
            r = Executors.newCachedThreadPool();
        }
        try {
            final Future<?> future = r.submit(task);
            if (onTimeout != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!future.isDone() && !future.isCancelled()) {
                            future.cancel(true);
                            onTimeout.run();
                        }
                    }
                }, timeoutMs);
            }
            return future;
        } catch (Exception ex) {
            q2.a_2.b("BillingClient", "Async task throws exception " + ex);
            return null;
        }
    }
}
