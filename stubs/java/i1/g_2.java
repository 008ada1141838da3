// Stand-in for the Play Billing library's ConsumeResponseListener (no Play Store here).
package i1;

public interface g_2 {
    // onConsumeResponse
    void b(e_2 result, String purchaseToken);
}
