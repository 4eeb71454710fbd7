/*
 * JavaScript calls reach execute. It keys each ad by type and placement, creates it through the
 * subclass factories on first use, and posts its Load or show to the UI thread. The subclass
 * reports what its SDK did through the ad's ADCallback, which answers whichever JavaScript call
 * last loaded or showed that ad. A successful load permits one show. All banners share one lazily
 * built container and one cooldown that each banner close starts. Plugin-wide events such as init,
 * impression and click go to a separate listener callback that stays open until the page resets,
 * and load and show are refused until the subclass calls OnInitSuccess.
 */
package cordova.plugins.ads;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the Cordova ad plugins. It takes JavaScript's load, show and hide calls, keeps one ad object
 * per type and placement, lays out the banner and splash containers and answers the callbacks; the
 * subclass drives its ad network's SDK.
 */
public abstract class ADPluginBase extends CordovaPlugin
{
    /**
     * Its name() becomes the adn and sourceAdn values of impression and click events, e.g. MIMO.
     */
    public enum ADN_ID { MIMO }

    /**
     * Null until setEventListener and again after onReset; events raised while it is null are
     * dropped.
     */
    private CallbackContext m_eventCallbackContext = null;
    /**
     * False until the subclass calls OnInitSuccess; execute refuses load and show with code -1
     * until then, but hide works at any time.
     */
    private boolean mInitialized = false;
    /**
     * One ad per key type:placement, e.g. banner:b1; hide removes the entry, so the next call
     * builds a fresh, unloaded ad.
     */
    private final Map<String, ADBase> mAds = new HashMap<>();
    /**
     * Read only when the banner container is first built, so setting it later does not change an
     * existing container.
     */
    private boolean mBannerNoMargin = false;
    /**
     * In seconds; read at each banner close, so a change applies from the next close on.
     */
    private int mBannerCooldown = 0;
    /**
     * SystemClock.uptimeMillis time before which every banner show is refused; its start value of
     * zero lets the first show through.
     */
    private long mBannerNextShow = 0;
    private ViewGroup mBannerContainer = null;

    /**
     * Zero means the subclass hands a view back from getBannerView for the base to add; any other
     * value means its Show renders into the container itself.
     */
    protected abstract int getBannerADType();

    protected abstract String getPluginName();

    /**
     * Any factory may return null, which execute answers as an unsupported type without storing
     * anything.
     */
    protected abstract RewardedVideoADBase createVideo();

    protected abstract BannerADBase createBanner();

    protected abstract InterstitialADBase createInterstitial();

    protected abstract NativeADBase createNative();

    protected abstract SplashADBase createSplash();

    public abstract class ADBase
    {
        /**
         * Set by execute right after creation, before any Load or Show runs.
         */
        protected String mPlacementID;
        /**
         * One callback object per ad, reused across calls; only its context changes between a load
         * and a show.
         */
        protected final ADCallback mCallback = new ADCallback();
        // Set by a successful load, cleared by the show that uses it.
        private boolean mLoaded = false;

        /**
         * Runs on the UI thread and reports through mCallback.onLoadSuccess or onLoadFailed,
         * either of which answers and closes the load call.
         */
        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

        void show()
        {
            Show();
        }

        // The ad of the latest show closed, or its load or show failed.
        void ended(boolean closed)
        {
        }

        /** Answers the callback of the latest load or show call for this ad. */
        public class ADCallback
        {
            /**
             * Set by execute before it posts Load or show, so each answer goes to the newest load
             * or show call for this ad.
             */
            private CallbackContext mContext;

            public void onLoadSuccess()
            {
                // Set before answering, so a show that JavaScript sends on receiving onLoad
                // already finds the ad loaded.
                mLoaded = true;
                answer(new PluginResult(Status.OK, "onLoad"), false);
            }

            public void onLoadFailed(int code, String message)
            {
                fail(mContext, code, message);
                // Passing false means a failed banner starts no cooldown; a splash that has no
                // container yet tears nothing down.
                ended(false);
            }

            public void onShow()
            {
                // Kept open so later onClick and onClose answers reach the same show call.
                answer(new PluginResult(Status.OK, "onShow"), true);
            }

            public void onShowFailed(int code, String message)
            {
                fail(mContext, code, message);
                ended(false);
            }

            public void onClick()
            {
                answer(new PluginResult(Status.OK, "onClick"), true);
            }

            public void onClose()
            {
                answer(new PluginResult(Status.OK, "onClose"), false);
                ended(true);
            }

            public void onClose(boolean value)
            {
                // A two-part result: the event name, then the given value.
                answer(new PluginResult(Status.OK, Arrays.asList(new PluginResult(Status.OK, "onClose"),
                        new PluginResult(Status.OK, value))), false);
                ended(true);
            }

            private void answer(PluginResult result, boolean keepCallback)
            {
                result.setKeepCallback(keepCallback);
                // A load or show call must have set mContext before any callback fires.
                mContext.sendPluginResult(result);
            }
        }
    }

    public abstract class BannerADBase extends ADBase
    {
        protected abstract View getBannerView();

        /**
         * False means the SDK never reports a show itself, so show answers onShow at once.
         */
        protected abstract boolean hasOnShowEvent();

        @Override
        void show()
        {
            // Show runs before getBannerView is read, and GetBannerContainer builds the overlay on
            // first use; both happen on the UI thread that execute posts to.
            Show();
            // Type 0 hands out its view; other types render into the container themselves.
            if (getBannerADType() == 0)
            {
                GetBannerContainer().addView(getBannerView());
            }
            if (!hasOnShowEvent())
            {
                // Sends the onShow the SDK will not send, which keeps the show call open for click
                // and close.
                mCallback.onShow();
            }
        }

        @Override
        void ended(boolean closed)
        {
            if (closed)
            {
                // Only a close starts the cooldown. Example: with a 30-second cooldown, a close at
                // uptime 1000 ms blocks banner shows until 31000 ms; the long multiplication keeps
                // large second counts from overflowing int.
                mBannerNextShow = SystemClock.uptimeMillis() + mBannerCooldown * 1000L;
            }
        }
    }

    public abstract class RewardedVideoADBase extends ADBase
    {
    }

    public abstract class InterstitialADBase extends ADBase
    {
    }

    public abstract class NativeADBase extends ADBase
    {
    }

    public abstract class SplashADBase extends ADBase
    {
        /**
         * Non-null only while a shown splash is on screen.
         */
        private ViewGroup mSplashContainer = null;

        protected abstract void Show(ViewGroup container);

        @Override
        protected void Load()
        {
            // Refuses every load; execute lets a splash show without a prior load.
            mCallback.onLoadFailed(-2, "splash ads load when they are shown");
        }

        @Override
        protected void Show()
        {
            // A new full-screen layer over the activity content for each show, which ended removes
            // again.
            mSplashContainer = new FrameLayout(cordova.getActivity());
            cordova.getActivity().addContentView(mSplashContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Show(mSplashContainer);
        }

        @Override
        void ended(boolean closed)
        {
            // The null check makes teardown run once per show and skips the load failure, which
            // always happens with no container.
            if (mSplashContainer != null)
            {
                ((ViewGroup) mSplashContainer.getParent()).removeView(mSplashContainer);
                mSplashContainer = null;
                Dispose();
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("setEventListener"))
        {
            // Kept open: later events reach the newest listener.
            m_eventCallbackContext = callbackContext;
            return true;
        }
        // Returning false lets Cordova report the action as invalid.
        if (!action.equals("load") && !action.equals("show") && !action.equals("hide"))
        {
            return false;
        }
        // Arguments are [adType, placementId]; a missing one throws JSONException out of execute.
        String adType = args.getString(0);
        String placementId = args.getString(1);
        String key = adType + ":" + placementId;
        ADBase ad = mAds.get(key);
        Activity activity = cordova.getActivity();
        // Hide answers success even when nothing is stored under the key, and it calls no ended,
        // so hiding a banner starts no cooldown.
        if (action.equals("hide"))
        {
            if (ad != null)
            {
                mAds.remove(key);
                activity.runOnUiThread(ad::Dispose);
            }
            callbackContext.success();
            return true;
        }
        if (!mInitialized)
        {
            fail(callbackContext, -1, "not initialized");
            return true;
        }
        // Reached only after the init check, so a refused call stores nothing.
        if (ad == null)
        {
            ad = create(adType);
            if (ad == null)
            {
                fail(callbackContext, -2, adType + " ads are not supported by " + getPluginName());
                return true;
            }
            ad.mPlacementID = placementId;
            mAds.put(key, ad);
        }
        if (action.equals("load"))
        {
            // Load may run again on an ad that is already loaded; its answer goes to this newest
            // call.
            ad.mCallback.mContext = callbackContext;
            activity.runOnUiThread(ad::Load);
        }
        else if (!ad.mLoaded && !(ad instanceof SplashADBase))
        {
            // Order matters: an unloaded ad fails here before the banner cooldown is checked, and
            // a splash skips this check because it loads when shown.
            fail(callbackContext, -2, adType + " ad " + placementId + " is not loaded");
        }
        else if (ad instanceof BannerADBase && SystemClock.uptimeMillis() < mBannerNextShow)
        {
            // Example: a show 10 s into a 30 s cooldown answers -2 and leaves mLoaded true, so the
            // same ad can show once the cooldown ends.
            fail(callbackContext, -2, "banner is cooling down");
        }
        else
        {
            // Cleared before the show is posted, so each successful load permits one show and a
            // second show answers not loaded.
            ad.mLoaded = false;
            ad.mCallback.mContext = callbackContext;
            // Posts show rather than Show, so banners and splashes run their layout steps.
            activity.runOnUiThread(ad::show);
        }
        return true;
    }

    private ADBase create(String adType)
    {
        // Maps the JavaScript type names to the factories; any other name gives null.
        switch (adType)
        {
            case "banner":
                return createBanner();
            case "video":
                return createVideo();
            case "interstitial":
                return createInterstitial();
            case "native":
                return createNative();
            case "splash":
                return createSplash();
            default:
                return null;
        }
    }

    /** The container banners show in, at the bottom of a layer over the web view. */
    protected ViewGroup GetBannerContainer()
    {
        if (mBannerContainer == null)
        {
            Activity activity = cordova.getActivity();
            LinearLayout layer = new LinearLayout(activity);
            layer.setOrientation(LinearLayout.VERTICAL);
            // Bottom gravity places the container at the foot of a full-screen vertical layer,
            // leaving the rest of the layer over the web view empty.
            layer.setGravity(Gravity.BOTTOM);
            // Fitting system windows pads the layer clear of the system bars unless
            // setBannerNoMargin was called first.
            layer.setFitsSystemWindows(!mBannerNoMargin);
            mBannerContainer = new FrameLayout(activity);
            layer.addView(mBannerContainer);
            activity.addContentView(layer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mBannerContainer;
    }

    protected void setBannerNoMargin()
    {
        mBannerNoMargin = true;
    }

    protected void setBannerCooldown(int seconds)
    {
        mBannerCooldown = seconds;
    }

    protected void OnInitSuccess()
    {
        mInitialized = true;
        // Goes to the listener only if one is already set; an onInit raised before
        // setEventListener is lost, though the flag stays set.
        raiseJSEvent("onInit", null);
    }

    protected void NotifyImpression(ADN_ID adn, String placementId, ADN_ID sourceAdn, String sourcePlacementId)
    {
        raiseJSEvent("onImpression", adEventData(adn, placementId, sourceAdn, sourcePlacementId));
    }

    protected void NotifyClick(ADN_ID adn, String placementId, ADN_ID sourceAdn, String sourcePlacementId)
    {
        raiseJSEvent("onClick", adEventData(adn, placementId, sourceAdn, sourcePlacementId));
    }

    private JSONObject adEventData(ADN_ID adn, String placementId, ADN_ID sourceAdn, String sourcePlacementId)
    {
        // Five entries, hence the initial capacity.
        Map<String, String> eventData = new HashMap<>(5);
        eventData.put("adn", adn.name());
        eventData.put("placementId", placementId);
        eventData.put("sourceAdn", sourceAdn.name());
        eventData.put("sourcePlacementId", sourcePlacementId);
        eventData.put("plugin", getPluginName());
        return new JSONObject(eventData);
    }

    @Override
    public void onReset()
    {
        // Cordova calls this when the web view navigates or reloads.
        super.onReset();
        // No event reaches a listener of the discarded page.
        m_eventCallbackContext = null;
    }

    private void raiseJSEvent(String ename, JSONObject eventData)
    {
        if (null == m_eventCallbackContext)
        {
            return;
        }
        // As XMCordova's events: the event name first, then its data when present.
        PluginResult name = new PluginResult(Status.OK, ename);
        // The payload is [name] or [name, data]: onInit carries no data, and onImpression carries
        // the adEventData object.
        PluginResult result = new PluginResult(Status.OK, null == eventData ? Collections.singletonList(name)
                : Arrays.asList(name, new PluginResult(Status.OK, eventData)));
        result.setKeepCallback(true);
        m_eventCallbackContext.sendPluginResult(result);
    }

    // Failures are a two-part message: the code, then why.
    private static void fail(CallbackContext callbackContext, int code, String message)
    {
        // Example: code -2 with "banner is cooling down" sends ERROR [-2, "banner is cooling
        // down"] and closes the callback, because keepCallback is left false.
        callbackContext.sendPluginResult(new PluginResult(Status.ERROR, Arrays.asList(
                new PluginResult(Status.ERROR, code), new PluginResult(Status.ERROR, message))));
    }
}
