// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener (no Play Store here).
package i1;

public interface b_2 {
    // onAcknowledgePurchaseResponse
    void j(e_2 result);
}
