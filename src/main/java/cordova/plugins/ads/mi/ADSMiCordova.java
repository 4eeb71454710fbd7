/*
 * Connects the Xiaomi MiMo mediation SDK to the shared Cordova ad plugin base by supplying banner,
 * rewarded video, full-screen interstitial and splash implementations through the create*
 * factories. pluginInitialize reads the app ID from the Cordova preferences and starts the SDK
 * asynchronously, calling OnInitSuccess only when the SDK reports success. Banner, video and
 * interstitial need Load before Show: Load builds or reuses an SDK loader, and its callback stores
 * the loaded ad in a field that Show then uses. Splash loads and renders in one Show call. Every
 * SDK event is forwarded to mCallback and impressions and clicks also go to CordovaAnalytics and
 * to NotifyImpression/NotifyClick.
 */
package cordova.plugins.ads.mi;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.nowheregames.sdanalytics.CordovaAnalytics;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

import cordova.plugins.ads.ADPluginBase;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ADSMiCordova 
        extends ADPluginBase
{
    /**
     * Returned as the plugin name and passed as both network-name arguments in every
     * CordovaAnalytics report.
     */
    private static final String ADN_NAME = "mi";
    private static final String TAG = "ADSMiCordova";
    /**
     * When true, each Load or Show replaces the configured placement ID with the matching TEST_*
     * constant, and pluginInitialize uses TEST_APP_ID.
     */
    private boolean mUseTestID = false;

    @Override
    protected int getBannerADType()
    {
        return 1;
    }

    @Override
    protected String getPluginName() {
        return ADN_NAME;
    }

    @Override
    public void pluginInitialize()
    {
        super.pluginInitialize();

        setBannerNoMargin();
        setBannerCooldown(30);

        mUseTestID = false;

        // The first four characters of the ADS_MI_ID preference are dropped and the rest is the
        // SDK app ID; for example "abcd12345" gives "12345".
        String platformId = webView.getPreferences().getString("ADS_MI_ID", null).substring(4);

        if(mUseTestID)
        {
            platformId = TEST_APP_ID;
        }

        MIMOAdSdkConfig sdkConfig = new MIMOAdSdkConfig.Builder()
                .setDebug(false)
                .setStaging(false)
                .build();

        // Init finishes asynchronously; on failure only the error code is logged and OnInitSuccess
        // is not called.
        MiMoNewSdk.init(cordova.getContext(), platformId, "",
                sdkConfig, new IMediationConfigInitListener() {
                    @Override
                    public void onSuccess() {
                        OnInitSuccess();
                    }
                    @Override
                    public void onFailed(int errorCode) {
                        Log.e(TAG, "MiMoNewSdk init failed with err code " + errorCode);
                    }
                });
    }

    private static final String TEST_BANNER_ID = "YOUR_MI_TEST_BANNER_ID";

    private static final String TEST_INTER_ID = "YOUR_MI_TEST_INTER_ID";
    private static final String TEST_INTER_ID_LAND = "YOUR_MI_TEST_INTER_ID_LAND";

    private static final String TEST_REWARDED_VIDEO_ID = "YOUR_MI_TEST_REWARDED_VIDEO_ID";
    private static final String TEST_REWARDED_VIDEO_ID_LAND = "YOUR_MI_TEST_REWARDED_VIDEO_ID_LAND";

    private static final String TEST_SPLASH_LAND = "YOUR_MI_TEST_SPLASH_ID";
    private static final String TEST_APP_ID = "YOUR_MI_TEST_APP_ID";

    /**
     * The SDK loader is created on the first Load and reused by later loads until Dispose clears
     * it.
     */
    public class BannerMimo extends BannerADBase
    {
        ViewGroup mBannerContainer;
        MMAdBanner mmAdBanner = null;
        @Override
        protected void Load()
        {
            // Loader creation and container sizing run only once per loader, so a reload keeps the
            // container layout.
            if (mmAdBanner == null)
            {
                String pid = mPlacementID;
                if (mUseTestID)
                {
                    pid = TEST_BANNER_ID;
                }
                mmAdBanner = new MMAdBanner(cordova.getContext(), pid);
                mmAdBanner.onCreate();
                mBannerContainer = GetBannerContainer();

                // getRealMetrics gives the full display size, not the window size, so the banner
                // spans the whole screen width.
                DisplayMetrics dm = new DisplayMetrics();
                cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                float wid = dm.widthPixels;
                // Height follows the width at 392:114; a 1080 px wide display gives 1080 / 392 *
                // 114 = 314.08, cast to 314 px.
                float hgt = wid / 392 * 114; //Keep the standard 392:114 ad aspect ratio
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams((int)wid, (int)hgt);
                rlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                mBannerContainer.setLayoutParams(rlp);
            }


            // 设置请求图片参数
            MMAdConfig adConfig = new MMAdConfig();
            // Request sizes are fixed here, unlike the other formats, which take the window size.
            adConfig.supportDeeplink = true;
            adConfig.imageWidth = 640;
            adConfig.imageHeight = 320;
            adConfig.viewWidth = 600;
            adConfig.viewHeight = 90;
            // 创建不同广告类型对应的广告params
            adConfig.setBannerContainer(mBannerContainer);
            adConfig.setBannerActivity(cordova.getActivity());

            // Show depends on this callback having set mmBannerAd, so it must follow a successful
            // load.
            mmAdBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
                @Override
                public void onBannerAdLoadError(MMAdError mmAdError) {
                    mCallback.onLoadFailed(-3, mmAdError.errorMessage);
                }

                @Override
                public void onBannerAdLoaded(List<MMBannerAd> list) {
                    // Only the first ad of the returned list is kept.
                    mmBannerAd = list.get(0);
                    mCallback.onLoadSuccess();
                }
            });
        }

        MMBannerAd mmBannerAd = null;

        @Override
        protected void Show() {
            // The listener is attached at show time, so click state is tracked per display.
            mmBannerAd.show(new MMBannerAd.AdBannerActionListener() {
                // Passed to onClose so the caller learns whether the banner was clicked before it
                // was dismissed.
                boolean mClicked = false;
                @Override
                public void onAdShow() {
                    mCallback.onShow();
                    // Each impression is reported twice: once to analytics with region "CN", once
                    // through the base class with ADN_ID.MIMO.
                    CordovaAnalytics.ReportADImpression(cordova.getContext(), CordovaAnalytics.ADType_Banner, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyImpression(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);
                }

                @Override
                public void onAdClicked() {
                    mClicked = true;
                    mCallback.onClick();
                    CordovaAnalytics.ReportADClick(cordova.getContext(), CordovaAnalytics.ADType_Banner, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyClick(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);

                }

                @Override
                public void onAdDismissed() {
                    mCallback.onClose(mClicked);
                }

                @Override
                public void onAdRenderFail(int errorCode, String errorMessage) {
                    mCallback.onShowFailed(-3, errorMessage);
                }
            });
        }

        @Override
        protected View getBannerView() {
            // The banner is rendered by the SDK into the container from GetBannerContainer, so
            // there is no separate view to return.
            throw new UnsupportedOperationException("MI ads does not support get banner view");
        }

        @Override
        protected boolean hasOnShowEvent() {
            // True because onAdShow below reports mCallback.onShow itself.
            return true;
        }

        @Override
        protected void Dispose()
        {
            // Nulling mmAdBanner in every case makes the next Load rebuild the loader and reapply
            // the container layout.
            if(mmBannerAd != null)
            {
                mmBannerAd.destroy();
                mBannerContainer.removeAllViews();
            }

            mmAdBanner = null;
        }
    }

    /**
     * Like the banner, the loader is created once and reused; the loaded ad is replaced on each
     * successful load.
     */
    public class VideoADMimo extends RewardedVideoADBase
    {
        MMAdRewardVideo video = null;
        @Override
        protected void Load() {

            // Decor view size decides orientation: width greater than height selects the landscape
            // test ID.
            int wid = cordova.getActivity().getWindow().getDecorView().getWidth();
            int hgt = cordova.getActivity().getWindow().getDecorView().getHeight();

            if (video == null)
            {
                String pid = mPlacementID;
                if (mUseTestID)
                {
                    pid = wid > hgt ? TEST_REWARDED_VIDEO_ID_LAND : TEST_REWARDED_VIDEO_ID;
                }
                video = new MMAdRewardVideo(cordova.getContext(), pid);
                video.onCreate();
            }

            MMAdConfig adParams = new MMAdConfig();
            adParams.setRewardVideoActivity(cordova.getActivity());
            adParams.supportDeeplink = true;
            // Image and view sizes both equal the current window size.
            adParams.imageWidth = wid;
            adParams.imageHeight = hgt;
            adParams.viewWidth = wid;
            adParams.viewHeight = hgt;

            video.load(adParams, new MMAdRewardVideo.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoaded(MMRewardVideoAd mmRewardVideoAd) {
                    // Show reads loadedVideo, so it must follow a successful load.
                    loadedVideo = mmRewardVideoAd;
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onRewardVideoAdLoadError(MMAdError mmAdError) {
                    mCallback.onLoadFailed(-3, mmAdError.errorMessage);
                }
            });
        }

        MMRewardVideoAd loadedVideo = null;

        @Override
        protected void Show() {
            loadedVideo.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                // Both flags start false for each Show, so reward state never carries over between
                // displays.
                boolean bCompleted = false;
                boolean bRewarded = false;
                @Override
                public void onAdShown(MMRewardVideoAd mmRewardVideoAd) { //广告展示
                    mCallback.onShow();
                    CordovaAnalytics.ReportADImpression(cordova.getContext(), CordovaAnalytics.ADType_RewardedVideo, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyImpression(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);
                }

                @Override
                public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {//广告点击
                    mCallback.onClick();
                    CordovaAnalytics.ReportADClick(cordova.getContext(), CordovaAnalytics.ADType_RewardedVideo, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyClick(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);
                }

                @Override
                public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) { //广告错误
                    mCallback.onShowFailed(-3, mmAdError.errorMessage);
                }

                @Override
                public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {  //视频播放完毕
                    bCompleted = true;
                }

                @Override
                public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {   //广告关闭
                    // The close result is true if the video finished or the reward callback fired;
                    // for example a skipped video with no reward reports false.
                    mCallback.onClose(bCompleted || bRewarded);
                }

                @Override
                public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {  //奖励回调
                    bRewarded = true;
                }

                @Override
                public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                }
            });

            // The interaction listener is set before showAd so the first shown event is caught.
            loadedVideo.showAd(cordova.getActivity());
        }

        @Override
        protected void Dispose() {

        }
    }

    /**
     * Loaders are cached per placement ID, so repeated loads of one placement reuse a single SDK
     * loader.
     */
    private class FullScreenInterstitialMimo extends InterstitialADBase
    {
        private Map<String, MMAdFullScreenInterstitial> mInterstitials;
        /**
         * Two-argument helper, separate from the outer no-argument createInterstitial factory;
         * returns null for a null ID, the cached loader if present, else a new one that is stored
         * and then onCreate'd.
         */
        private MMAdFullScreenInterstitial createInterstitial(Context context, String posId) {
            if (posId == null) {
                return null;
            }
            if (mInterstitials == null) {
                mInterstitials = new ArrayMap<String, MMAdFullScreenInterstitial>();
            }
            if (mInterstitials.containsKey(posId)) {
                return mInterstitials.get(posId);
            }
            MMAdFullScreenInterstitial interstitial = new MMAdFullScreenInterstitial(context, posId);
            mInterstitials.put(posId, interstitial);
            interstitial.onCreate();
            return interstitial;
        }

        @Override
        protected void Load()
        {
            MMAdFullScreenInterstitial.FullScreenInterstitialAdListener listener = new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener()
            {
                @Override
                public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                    mCallback.onLoadFailed(-3, mmAdError.errorMessage);
                }

                @Override
                public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                    ad = mmFullScreenInterstitialAd;
                    mCallback.onLoadSuccess();
                }
            };

            // Orientation from the decor view picks the landscape or portrait test ID, as in the
            // video class.
            int wid = cordova.getActivity().getWindow().getDecorView().getWidth();
            int hgt = cordova.getActivity().getWindow().getDecorView().getHeight();

            // 设置请求图片参数
            String pid = mPlacementID;
            if (mUseTestID)
            {
                pid = wid > hgt ? TEST_INTER_ID_LAND : TEST_INTER_ID;
            }
            MMAdConfig adConfig = new MMAdConfig();
            adConfig.supportDeeplink = true;
            adConfig.imageWidth = wid;
            adConfig.imageHeight = hgt;
            // The view size is half the window; a 1080x1920 window gives 600... rather 540x960.
            adConfig.viewWidth = wid / 2;
            adConfig.viewHeight = hgt / 2;
            //创建不同广告类型对应的广告params
            adConfig.setInsertActivity(cordova.getActivity());

            // Each call rebuilds the config but reuses the cached loader for pid.
            MMAdFullScreenInterstitial interstitial = createInterstitial(cordova.getContext(), pid);
            interstitial.load(adConfig, listener);
        }

        /**
         * Set by the load callback and cleared by Dispose; Show requires it to be non-null.
         */
        private MMFullScreenInterstitialAd ad;
        @Override
        protected void Show()
        {
            ad.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                @Override
                public void onAdShown(MMFullScreenInterstitialAd ad) {
                    mCallback.onShow();
                    CordovaAnalytics.ReportADImpression(cordova.getContext(), CordovaAnalytics.ADType_Interstitial, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyImpression(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);
                }

                @Override
                public void onAdClicked(MMFullScreenInterstitialAd ad) {
                    mCallback.onClick();
                    CordovaAnalytics.ReportADClick(cordova.getContext(), CordovaAnalytics.ADType_Interstitial, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyClick(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);
                }

                @Override
                public void onAdClosed(MMFullScreenInterstitialAd ad) {
                    // Interstitial close carries no result flag, unlike banner and video.
                    mCallback.onClose();
                }

                @Override
                public void onAdRenderFail(MMFullScreenInterstitialAd ad, int e, String errorMessage) {
                    mCallback.onShowFailed(-3, errorMessage);
                }

                // Video completion and skip do not affect the reported outcome.
                @Override
                public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {

                }

                @Override
                public void onAdVideoSkipped(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {

                }
            });

            ad.showAd(cordova.getActivity());
        }

        @Override
        protected void Dispose()
        {
            if(ad != null)
            {
                // Only the loaded ad is destroyed and cleared; cached loaders in mInterstitials
                // are kept for later loads.
                ad.onDestroy();
                ad = null;
            }
        }
    }

    /**
     * Splash has no Load step: Show creates the SDK object, loads, and lets the SDK render into
     * the given container.
     */
    private class SplashMimo extends SplashADBase
    {
        MMAdSplash mmAdSplash;


        @Override
        protected void Show(ViewGroup container) {

            // 创建开屏广告
            mmAdSplash = new MMAdSplash(cordova.getContext(), mUseTestID ? TEST_SPLASH_LAND : mPlacementID);

            mmAdSplash.onCreate();

            // 创建不同广告类型对应的广告params
            MMAdConfig adConfig = new MMAdConfig();
            adConfig.supportDeeplink = true;

            int wid = cordova.getActivity().getWindow().getDecorView().getWidth();
            int hgt = cordova.getActivity().getWindow().getDecorView().getHeight();

            adConfig.imageWidth = wid;
            adConfig.imageHeight = hgt;
            adConfig.viewWidth = wid;
            adConfig.viewHeight = hgt;

            // 设置请求参数
            adConfig.splashAdTimeOut = 1000;
            adConfig.setSplashActivity(cordova.getActivity());
            // The ad is rendered into the caller-supplied container, not a view owned by this
            // class.
            adConfig.setSplashContainer(container);

            mmAdSplash.load(adConfig, new MMAdSplash.SplashAdInteractionListener() {
                @Override
                public void onAdSkip() {
                }

                @Override
                public void onAdShow() {
                    mCallback.onShow();
                    CordovaAnalytics.ReportADImpression(cordova.getContext(), CordovaAnalytics.ADType_Splash, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyImpression(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);
                }

                @Override
                public void onAdDismissed() {
                    mCallback.onClose();
                }

                @Override
                public void onAdClicked() {
                    mCallback.onClick();
                    CordovaAnalytics.ReportADClick(cordova.getContext(), CordovaAnalytics.ADType_Splash, ADN_NAME, mPlacementID, ADN_NAME, mPlacementID, "CN");
                    NotifyClick(ADN_ID.MIMO, mPlacementID, ADN_ID.MIMO, mPlacementID);
                }

                @Override
                public void onError(MMAdError mmAdError) {
                    // Reported as a load failure, since loading and showing happen in this single
                    // step.
                    mCallback.onLoadFailed(-3, mmAdError.errorMessage);
                }
            });
        }

        @Override
        protected void Dispose() {

        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        // No actions of its own; every action is handled by the base class.
        return super.execute(action, data, callbackContext);
    }

    @Override
    public void onReset()
    {
        super.onReset();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new VideoADMimo();
    }

    @Override
    protected BannerADBase createBanner() {
        return new BannerMimo();
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new FullScreenInterstitialMimo();
    }

    @Override
    protected NativeADBase createNative() {
        // This network provides no native ad implementation, so the factory returns null.
        return null;
    }

    @Override
    protected SplashADBase createSplash() {
        // Each call returns a new splash instance.
        return new SplashMimo();
    }
}
