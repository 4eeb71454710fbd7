// Stand-in for the MiMo ad SDK: a banner placement.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {
    private final String mPlacementId;

    public MMAdBanner(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, BannerAdListener listener) {
        // Unlike the real SDK, which fetches the ad over the network, this stub answers before
        // load returns.
        MMAdError error = MiMoNewSdk.loadError(mPlacementId);
        if (error != null) {
            listener.onBannerAdLoadError(error);
        } else {
            listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(mPlacementId, config.getBannerContainer())));
        }
    }

    public interface BannerAdListener {
        void onBannerAdLoadError(MMAdError error);

        void onBannerAdLoaded(List<MMBannerAd> ads);
    }
}
