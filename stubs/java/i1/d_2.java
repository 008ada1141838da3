// Stand-in for the Play Billing library's BillingFlowParams (no Play Store here).
package i1;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class d_2 {
    // extra params forced (first sku has a package name)
    public boolean a;
    // accountId
    public String b;
    // old sku
    public String c;
    // old sku purchase token
    public String d;
    // obfuscated profile id
    public String e;
    // proration mode
    public int f;
    // sku details
    public ArrayList<SkuDetails> g;
    // vr
    public boolean h;
}
