// Stand-in for the Play Billing library's BillingResult (no Play Store here).
package i1;

public class e_2 {
    // responseCode
    public int a;
    // debugMessage
    public String b;

    public e_2() {
    }

    public e_2(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }
}
