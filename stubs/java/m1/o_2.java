// Stand-in for the Mobile Ads SDK rewarded-ad callback (OnUserEarnedRewardListener,
// onUserEarnedReward). No stand-in ever calls it: the stand-in network never shows an ad.
package m1;

import m2.rc0;

public interface o_2 {

    void a(rc0 reward);
}
