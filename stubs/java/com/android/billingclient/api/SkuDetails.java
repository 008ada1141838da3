// Stand-in for the Play Billing library's SkuDetails. The stand-in client never returns one; only
// a test's own call to the constructor makes one appear.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    // original JSON
    public String a;
    // parsed JSON
    public JSONObject b;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.a = jsonSkuDetails;
        this.b = new JSONObject(jsonSkuDetails);
    }

    // sku
    public String a() {
        return b.optString("productId");
    }

    // type: inapp or subs
    public String b() {
        return b.optString("type");
    }

    // sku package name
    public String c() {
        return b.optString("packageName");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + a;
    }
}
