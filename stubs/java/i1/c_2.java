// Stand-in for the Play Billing library's BillingClientStateListener (no Play Store here).
package i1;

public interface c_2 {
    // onBillingSetupFinished
    void a(e_2 result);

    // onBillingServiceDisconnected
    void b();
}
