// Stand-in for the MiMo ad SDK: a loaded banner, drawn as an amber placeholder.
package com.xiaomi.ad.mediation.bannermimo;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMBannerAd {
    private final String mPlacementId;
    private final ViewGroup mContainer;
    private View mView;

    MMBannerAd(String placementId, ViewGroup container) {
        mPlacementId = placementId;
        mContainer = container;
    }

    public void show(AdBannerActionListener listener) {
        // This stub shows a plain amber view; the real SDK draws the ad it fetched.
        mView = MiMoNewSdk.placeholder(mContainer, Color.rgb(255, 179, 0));
        MiMoNewSdk.onScreen(mPlacementId, act -> {
            if (act.equals("click")) {
                listener.onAdClicked();
            } else if (act.equals("close")) {
                destroy();
                listener.onAdDismissed();
            }
        });
        listener.onAdShow();
    }

    public void destroy() {
        MiMoNewSdk.offScreen(mPlacementId);
        mContainer.removeView(mView);
    }

    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int code, String message);
    }
}
