// Stand-in for the Mobile Ads SDK reward item: j() is the reward
// type string. It is the same type as adsdata.RewardItem (amount). No stand-in creates one.
package m2;

import adsdata.RewardItem;

public interface rc0 extends RewardItem {

    String j();
}
