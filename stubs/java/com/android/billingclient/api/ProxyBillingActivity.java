// Stand-in for the Play Billing library's activity that shows the Play Store purchase screen.
// There is no Play Store here, so it closes at once and buys nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
