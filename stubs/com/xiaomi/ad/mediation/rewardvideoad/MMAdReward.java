// Stand-in for the MiMo ad SDK: the reward of a video played to its end.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
}
