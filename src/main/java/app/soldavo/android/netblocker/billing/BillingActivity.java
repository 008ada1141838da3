/*
 * Shows a donation screen with three one-time and three recurring price buttons, fills their
 * labels from product details that BillingManager delivers, and starts a purchase for the chosen
 * one. onCreate opens the billing connection with both SKU lists and this activity as
 * ProductListener. onProductDetails then writes the prices and reveals the layout, or closes the
 * screen when no products arrive. The radio listeners keep a single selection across both button
 * arrays in selectedSku, and onClick matches it against productList to launch the purchase flow.
 * onResume asks the helper to query purchases again, and onDestroy ends the connection.
 */
package app.soldavo.android.netblocker.billing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import app.prefs.DialogFactory;
import app.prefs.PreferenceStore;
import app.prefs.ProgressDismissTask;
import app.prefs.ProgressHelper;
import app.soldavo.android.netblocker.R;

import com.android.billingclient.api.SkuDetails;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import main.ErrorLogger;

public class BillingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BillingManager.ProductListener {
    public Context context;
    public ProgressHelper progressOverlay;
    public BillingManager billingHelper;
    /**
     * Replaced as a whole by onProductDetails and only read afterwards by onClick; volatile so a
     * reference written by the billing callback is visible to the thread that later reads it.
     */
    public volatile List<SkuDetails> productList;
    /**
     * Set only by onCheckedChanged, to an entry of donateSkus or subscriptionSkus, and compared
     * with each product's a() value in onClick.
     */
    public String selectedSku;
    public ProgressBar progressBar;
    public LinearLayout donateLayout;
    public LinearLayout donateNowLayout;
    /**
     * Each array index matches a position in a SKU list: oneTimeButtons follows
     * BillingManager.donateSkus and monthlyButtons follows subscriptionSkus. onProductDetails and
     * onCheckedChanged both rely on that order.
     */
    public RadioButton[] oneTimeButtons;
    public RadioButton[] monthlyButtons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("devuser_netblocker", "BillingActivity:onCreate");
        PreferenceStore prefs = new PreferenceStore(this);
        // The theme has to be set before setContentView so that the inflated views use it.
        int themeResId = prefs.isLightMode() ? R.style.TransparentThemeLight : R.style.TransparentThemeDark;
        setTheme(themeResId);
        setContentView(R.layout.activity_billing);
        this.context = this;
        this.progressOverlay = new ProgressHelper(this);
        this.progressBar = findViewById(R.id.progress_bar);
        this.donateLayout = findViewById(R.id.donate_layout);

        this.donateNowLayout = findViewById(R.id.btn_donate_now_layout);
        this.donateNowLayout.setOnClickListener(this);

        this.oneTimeButtons = new RadioButton[]{
                findViewById(R.id.btn_donate_5),
                findViewById(R.id.btn_donate_10),
                findViewById(R.id.btn_donate_25)
        };
        this.monthlyButtons = new RadioButton[]{
                findViewById(R.id.btn_donate_2_m),
                findViewById(R.id.btn_donate_5_m),
                findViewById(R.id.btn_donate_10_m)
        };
        for (RadioButton button : oneTimeButtons) {
            button.setOnCheckedChangeListener(this);
        }
        for (RadioButton button : monthlyButtons) {
            button.setOnCheckedChangeListener(this);
        }
        // Listeners are attached before this default selection, so checking monthlyButtons[2] runs
        // onCheckedChanged. That sets selectedSku to subscriptionSkus.get(2) and shows the donate
        // button again right after it was hidden here.
        DialogFactory.setVisible(this.donateNowLayout, false);
        monthlyButtons[2].setChecked(true);

        // If the constructor throws, billingHelper stays null and the screen remains on its
        // progress bar; onResume and onDestroy skip their calls while the helper is null.
        try {
            billingHelper = new BillingManager(context, "BillingActivity:", this);
            billingHelper.startConnection(BillingManager.donateSkus, BillingManager.subscriptionSkus, null, null);
        } catch (Exception ex) {
            Log.e("devuser_netblocker", "BillingActivity:initBillingHelper: " + ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("devuser_netblocker", "BillingActivity: onResume");
        try {
            if (this.billingHelper != null) {
                // Runs on every return to the foreground, including the first one after onCreate,
                // so purchases are queried again each time the screen comes back.
                this.billingHelper.queryAllPurchases(true);
            }
        } catch (Exception ex) {
            ErrorLogger.logError("BillingActivity:", " onResume: recheckPurchases: ", ex, "devuser_netblocker");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("devuser_netblocker", "BillingActivity: onPause");
    }

    @Override
    public void onDestroy() {
        Log.d("devuser_netblocker", "BillingActivity:onDestroy");
        // The overlay is dismissed before the activity goes away so it is not left showing.
        if (this.progressOverlay != null) {
            this.progressOverlay.dismiss();
        }

        try {
            if (this.billingHelper != null) {
                this.billingHelper.endConnection();
                // Cleared so that a later null check skips endConnection.
                this.billingHelper = null;
            }
        } catch (Exception ex) {
            Log.e("devuser_netblocker", "BillingActivity:stopBillingHelper: " + ex);
        }

        super.onDestroy();
    }

    @Override
    public void onProductDetails(List<SkuDetails> skuDetailsList) {
        Log.d("devuser_netblocker", "BillingActivity:" + "onProductsLoaded:" + (skuDetailsList == null ? "null" : skuDetailsList.size()));
        productList = skuDetailsList;
        // A null or empty list leaves nothing to offer, so the screen closes instead of showing
        // unlabelled buttons.
        if (productList == null || productList.size() == 0) {
            Log.d("devuser_netblocker", "BillingActivity:showProductList: empty");
            finish();
            return;
        }
        for (SkuDetails product : productList) {
            String price;
            RadioButton button;
            // Each product goes to the button at the index of its a() value in the matching SKU
            // list. A product whose b() is neither "inapp" nor "subs", or whose SKU is not in the
            // list, leaves every button unchanged.
            if (product.b().equals("inapp")) {
                int idx = BillingManager.donateSkus.indexOf(product.a());
                if (idx < 0 || idx >= oneTimeButtons.length) {
                    continue;
                }
                price = product.b.optString("price");
                button = oneTimeButtons[idx];
            } else if (product.b().equals("subs")) {
                int idx = BillingManager.subscriptionSkus.indexOf(product.a());
                if (idx < 0 || idx >= oneTimeButtons.length) {
                    continue;
                }
                // A recurring price gets its period appended: for example, "P1M" adds a line break
                // and the per-month text.
                price = product.b.optString("price") + getFreqText(context, product.b.optString("subscriptionPeriod"));
                button = monthlyButtons[idx];
            } else {
                continue;
            }

            button.setText(price);
        }
        // Reached only with a non-empty list; the spinner is hidden and the buttons are shown even
        // if no product matched any of them.
        progressBar.setVisibility(View.INVISIBLE);
        donateLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onQueryFailed() {
        Log.d("devuser_netblocker", "BillingActivity:onFinishActivityNeeded");
        // Closes the screen when loading fails, the same way as for an empty product list.
        finish();
    }

    // Utils ----------------------------------------------------------------------------------------------------------
    // Unknown periods are appended as they are
    private static String getFreqText(Context context, String freq) {
        // Periods are ISO 8601 duration strings. Each known period becomes a line break plus
        // localized text; for example, "P3M" formats per_ps_month with 3.
        switch (freq) {
            case "P1M":
                return "\n" + context.getResources().getString(R.string.per_month);
            case "P1W":
                return "\n" + context.getResources().getString(R.string.per_week);
            case "P1Y":
                return "\n" + context.getResources().getString(R.string.per_year);
            case "P3M":
                return "\n" + String.format(context.getResources().getString(R.string.per_ps_month), 3);
            case "P6M":
                return "\n" + String.format(context.getResources().getString(R.string.per_ps_month), 6);
            default:
                return freq;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Unchecking also calls back here with false and is ignored, so only the newly checked
        // button drives the code below.
        if (!isChecked) return;

        // Clearing every button in both arrays and then re-checking the tapped one keeps a single
        // selection across the one-time and monthly groups.
        for (RadioButton button : oneTimeButtons) button.setChecked(false);
        for (RadioButton button : monthlyButtons) button.setChecked(false);

        // Each case pairs a button ID with the same index in its SKU list; for example,
        // btn_donate_10 selects donateSkus.get(1). An unknown ID leaves all buttons cleared and
        // selectedSku unchanged.
        switch (compoundButton.getId()) {
            case R.id.btn_donate_5:
                oneTimeButtons[0].setChecked(true);
                DialogFactory.setVisible(donateNowLayout, true);
                selectedSku = BillingManager.donateSkus.get(0);
                break;
            case R.id.btn_donate_10:
                oneTimeButtons[1].setChecked(true);
                DialogFactory.setVisible(donateNowLayout, true);
                selectedSku = BillingManager.donateSkus.get(1);
                break;
            case R.id.btn_donate_25:
                oneTimeButtons[2].setChecked(true);
                DialogFactory.setVisible(donateNowLayout, true);
                selectedSku = BillingManager.donateSkus.get(2);
                break;
            case R.id.btn_donate_2_m:
                monthlyButtons[0].setChecked(true);
                DialogFactory.setVisible(donateNowLayout, true);
                selectedSku = BillingManager.subscriptionSkus.get(0);
                break;
            case R.id.btn_donate_5_m:
                monthlyButtons[1].setChecked(true);
                DialogFactory.setVisible(donateNowLayout, true);
                selectedSku = BillingManager.subscriptionSkus.get(1);
                break;
            case R.id.btn_donate_10_m:
                monthlyButtons[2].setChecked(true);
                DialogFactory.setVisible(donateNowLayout, true);
                selectedSku = BillingManager.subscriptionSkus.get(2);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_donate_now_layout) {
            // The overlay is shown before the lookup and dismissed by the task posted at the end,
            // whatever the outcome.
            this.progressOverlay.show(R.string.please_wait, true);
            boolean isActionCalled = false;
            // Only the first product whose a() equals selectedSku is launched. With no match, or
            // with billingHelper null, isActionCalled stays false.
            for (SkuDetails product : productList) {
                if (!selectedSku.equals(product.a())) {
                    continue;
                }
                if (this.billingHelper != null) {
                    this.billingHelper.launchPurchase(this, product);
                    isActionCalled = true;
                    break;
                }
            }

            if (!isActionCalled) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.donate_unavailable_now),
                        Toast.LENGTH_SHORT).show();
            }

            // After a launch the overlay stays up 1000 ms longer; without a launch it is dismissed
            // at once with a 0 ms delay.
            long delayMillis = isActionCalled ? 1000L : 0;
            ProgressHelper overlay = this.progressOverlay;
            overlay.handler.postDelayed(new ProgressDismissTask(overlay), delayMillis);
        }
    }
}
