// Stand-in for the Play Billing library's AcknowledgePurchaseParams (no Play Store here).
package i1;

public class a_2 {
    // purchaseToken
    public String a;
}
