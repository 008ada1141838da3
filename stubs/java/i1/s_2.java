// Stand-in for the Play Billing library's table of BillingResult constants (no Play Store here).
package i1;

public class s_2 {
    public static final e_2 b = new e_2(-2, "Client does not support this feature.");
    public static final e_2 c = new e_2(3, "Billing service unavailable on device.");
    public static final e_2 d = new e_2(5, "Client is already in the process of connecting to billing service.");
    public static final e_2 f = new e_2(5, "SKU type can't be empty.");
    public static final e_2 g = new e_2(-2, "Client does not support extra params.");
    public static final e_2 h = new e_2(-2, "Offer tokens are not supported.");
    public static final e_2 j = new e_2(5, "Invalid purchase token.");
    public static final e_2 l = new e_2(0, "");
    public static final e_2 m = new e_2(-1, "Service connection is disconnected.");
    public static final e_2 n = new e_2(-3, "Timeout communicating with service.");
    public static final e_2 o = new e_2(-2, "Client does not support subscriptions.");
    public static final e_2 p = new e_2(-2, "Client does not support subscriptions update.");
    public static final e_2 q = new e_2(-2, "Client does not support multi-item purchases.");
}
