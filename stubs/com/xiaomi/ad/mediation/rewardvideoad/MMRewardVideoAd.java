// Stand-in for the MiMo ad SDK: a loaded rewarded video, playing until the user closes it.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMRewardVideoAd {
    private final String mPlacementId;
    private RewardVideoAdInteractionListener mListener;

    MMRewardVideoAd(String placementId) {
        mPlacementId = placementId;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        mListener = listener;
    }

    /**
     * This stub ignores the activity and plays no video; the reward comes only when a test acts
     * with reward.
     */
    public void showAd(Activity activity) {
        MiMoNewSdk.onScreen(mPlacementId, act -> {
            if (act.equals("click")) {
                mListener.onAdClicked(this);
            } else if (act.equals("reward")) {
                mListener.onAdVideoComplete(this);
                mListener.onAdReward(this, new MMAdReward());
            } else if (act.equals("close")) {
                mListener.onAdClosed(this);
            }
        });
        mListener.onAdShown(this);
    }

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }
}
