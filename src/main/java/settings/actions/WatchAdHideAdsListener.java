/*
 * Offers a rewarded ad in exchange for hiding ads for a number of hours. Clicking only loads the
 * ad through RewardedAdManager. Ads are switched off and an expiration time is stored in
 * settingsStore only when the reward callback fires.
 */
package settings.actions;

import android.content.DialogInterface;
import android.widget.Toast;

import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.setting.SettingsActivity;

import java.util.concurrent.TimeUnit;

import ads.RewardedAdManager;
import adsdata.RewardItem;
import rewards.RewardEarnedListener;

public class WatchAdHideAdsListener implements DialogInterface.OnClickListener {

    public final SettingsActivity activity;
    public final int hours;

    public WatchAdHideAdsListener(SettingsActivity activity, int hours) {
        this.activity = activity;
        this.hours = hours;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        RewardedAdManager.loadRewardedAd(activity, "ca-app-pub-0000000000000000/0000000000", activity, new RewardEarnedListener() {
            @Override
            public void onRewardEarned(RewardItem reward) {
                // A reward amount that differs from hours is saved as a string under
                // hide_ads_hours_by_watch_ad; a matching amount leaves that setting untouched.
                if (hours != reward.getAmount()) {
                    activity.settingsStore.putString("hide_ads_hours_by_watch_ad", Integer.toString(reward.getAmount()));
                }

                String msg = String.format(
                        activity.context.getString(R.string.congratulation_earned_reward_ad_to_hide_ads_within_ps_hours), hours);

                Toast.makeText(activity.context, msg,
                        Toast.LENGTH_LONG).show();

                // The switch and the stored flag change together so the screen matches the
                // setting.
                activity.showAdsSwitch.setChecked(false);
                activity.settingsStore.setShowAds(false); // do not show ads for some hours

                // With hours = 2, the expiry is now plus 7,200,000 ms, stored as a decimal string
                // under hide_ads_expiration_time.
                long nowInMillis = System.currentTimeMillis();
                long expTimeInMillis = nowInMillis + TimeUnit.HOURS.toMillis(hours);
                activity.settingsStore.putString("hide_ads_expiration_time", Long.toString(expTimeInMillis));
            }
        });
    }
}
