// Stand-in for the CordovaAnalytics service: each ad report is written to the Android log.
package com.nowheregames.sdanalytics;

import android.content.Context;
import android.util.Log;

public class CordovaAnalytics {
    private static final String TAG = "CordovaAnalytics";

    public static final String ADType_Banner = "banner";
    public static final String ADType_RewardedVideo = "video";
    public static final String ADType_Interstitial = "interstitial";
    public static final String ADType_Splash = "splash";

    public static void ReportADImpression(Context context, String adType, String adn, String placementId,
                                          String sourceAdn, String sourcePlacementId, String country) {
        Log.i(TAG, "impression " + adType + " " + adn + " " + placementId + " " + sourceAdn + " " + sourcePlacementId + " " + country);
    }

    public static void ReportADClick(Context context, String adType, String adn, String placementId,
                                     String sourceAdn, String sourcePlacementId, String country) {
        Log.i(TAG, "click " + adType + " " + adn + " " + placementId + " " + sourceAdn + " " + sourcePlacementId + " " + country);
    }
}
