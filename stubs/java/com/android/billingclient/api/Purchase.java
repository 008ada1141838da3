// Stand-in for the Play Billing library's Purchase. The app never builds one and the stand-in
// client never returns one; only a test's own call to the constructor makes a purchase appear.
package com.android.billingclient.api;

import i1.e_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    // parsed purchase JSON
    public JSONObject c;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.c = new JSONObject(jsonPurchaseInfo);
    }

    // purchaseState: 1 purchased, 2 pending
    public int a() {
        return c.optInt("purchaseState", 1) == 4 ? 2 : 1;
    }

    // purchaseToken
    public String b() {
        return c.optString("token", c.optString("purchaseToken"));
    }

    // sku
    public String c() {
        return c.optString("productId");
    }

    // PurchasesResult
    public static class a_2 {
        public List<Purchase> a;
        public e_2 b;

        public a_2(e_2 result, List<Purchase> purchases) {
            this.b = result;
            this.a = purchases;
        }
    }
}
