// Stand-in for the Play Billing library's sku wrapper of a details query (no Play Store here).
package i1;

public class v_2 {
    public String a;

    public v_2(String sku) {
        this.a = sku;
    }
}
