// Stand-in for the Mobile Ads SDK reward item under a second name: getAmount() is the
// reward amount. m2.rc0 extends it, so a reward handed to m1.o_2 is also a RewardItem.
package adsdata;

public interface RewardItem {

    int getAmount();
}
