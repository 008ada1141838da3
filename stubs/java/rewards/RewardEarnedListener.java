// Stand-in for the Mobile Ads SDK rewarded-ad callback under a second name. It is an
// m1.o_2, so it can be handed to RewardedAdManager.loadRewardedAd: a(reward) passes the reward on
// to onRewardEarned. No stand-in ever calls it.
package rewards;

import adsdata.RewardItem;
import m1.o_2;
import m2.rc0;

public interface RewardEarnedListener extends o_2 {

    void onRewardEarned(RewardItem reward);

    @Override
    default void a(rc0 reward) {
        onRewardEarned(reward);
    }
}
