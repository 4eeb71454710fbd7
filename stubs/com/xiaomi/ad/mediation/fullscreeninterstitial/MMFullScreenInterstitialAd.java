// Stand-in for the MiMo ad SDK: a loaded interstitial, shown until the user closes it.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;

import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMFullScreenInterstitialAd {
    private final String mPlacementId;
    private FullScreenInterstitialAdInteractionListener mListener;

    MMFullScreenInterstitialAd(String placementId) {
        mPlacementId = placementId;
    }

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        mListener = listener;
    }

    /**
     * This stub ignores the activity and draws nothing, whereas the real SDK shows the ad full
     * screen.
     */
    public void showAd(Activity activity) {
        MiMoNewSdk.onScreen(mPlacementId, act -> {
            if (act.equals("click")) {
                mListener.onAdClicked(this);
            } else if (act.equals("close")) {
                mListener.onAdClosed(this);
            }
        });
        mListener.onAdShown(this);
    }

    public void onDestroy() {
        MiMoNewSdk.offScreen(mPlacementId);
    }

    public interface FullScreenInterstitialAdInteractionListener {
        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);

        void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String message);

        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);
    }
}
