// Stand-in for the Play Billing library's ConsumeParams (no Play Store here).
package i1;

public class f_2 {
    // purchaseToken
    public String a;
}
