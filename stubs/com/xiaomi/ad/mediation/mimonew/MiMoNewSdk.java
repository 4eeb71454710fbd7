// Stand-in for the MiMo ad SDK (an ad service, not rebuilt here). It starts on the main looper as a
// network SDK would, loads any ad with a placement id once started, draws banners and splashes as a
// plain coloured view, and keeps each shown ad until the user acts on it through userActs.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class MiMoNewSdk {
    private static boolean sInitialized;
    private static final Map<String, Consumer<String>> sOnScreen = new HashMap<>();

    public static void init(Context context, String appId, String appName, MIMOAdSdkConfig config,
                            IMediationConfigInitListener listener) {
        Log.i("MiMoNewSdk", "init " + appId);
        new Handler(Looper.getMainLooper()).post(() -> {
            sInitialized = appId != null && !appId.isEmpty();
            if (sInitialized) {
                listener.onSuccess();
            } else {
                listener.onFailed(-1);
            }
        });
    }

    /** Null when an ad of this placement can load, else the error that says why not. */
    public static MMAdError loadError(String placementId) {
        if (!sInitialized) {
            return new MMAdError("MiMo SDK is not initialized");
        }
        if (placementId == null || placementId.isEmpty()) {
            return new MMAdError("placement id is empty");
        }
        return null;
    }

    /** Adds the plain placeholder that stands for an ad's picture to its container. */
    public static View placeholder(ViewGroup container, int color) {
        View view = new View(container.getContext());
        view.setBackgroundColor(color);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public static void onScreen(String placementId, Consumer<String> user) {
        sOnScreen.put(placementId, user);
    }

    public static void offScreen(String placementId) {
        sOnScreen.remove(placementId);
    }

    /** What a test does for the user on the shown ad: "click", "close" (which takes it off screen), or "reward". */
    public static void userActs(String placementId, String act) {
        Consumer<String> user = act.equals("close") ? sOnScreen.remove(placementId) : sOnScreen.get(placementId);
        user.accept(act);
    }
}
