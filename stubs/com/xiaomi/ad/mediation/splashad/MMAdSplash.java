// Stand-in for the MiMo ad SDK: a splash placement, drawn as an indigo placeholder when it loads.
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.graphics.Color;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MMAdSplash {
    private final String mPlacementId;

    public MMAdSplash(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, SplashAdInteractionListener listener) {
        MMAdError error = MiMoNewSdk.loadError(mPlacementId);
        if (error != null) {
            listener.onError(error);
            return;
        }
        // Unlike the real SDK, load here fetches nothing and at once fills the container with an
        // indigo view.
        MiMoNewSdk.placeholder(config.getSplashContainer(), Color.rgb(57, 73, 171));
        MiMoNewSdk.onScreen(mPlacementId, act -> {
            if (act.equals("click")) {
                listener.onAdClicked();
            } else if (act.equals("close")) {
                listener.onAdDismissed();
            }
        });
        listener.onAdShow();
    }

    public interface SplashAdInteractionListener {
        void onAdSkip();

        void onAdShow();

        void onAdDismissed();

        void onAdClicked();

        void onError(MMAdError error);
    }
}
