/*
 * Robolectric tests that drive the ADSMiCordova plugin through the real Cordova bridge, with the
 * stubbed MiMo SDK standing in for user clicks, closes and rewards. Each test builds its own
 * Start, so callback ids count from 1 and rise by one per call. Results are checked in Cordova's
 * bridge encoding: S11 is a success that keeps its callback, S01 one that ends it, F09 an error,
 * and M marks a multipart payload.
 */
package cordova.plugins.ads.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

import io.cordova.hellocordova.Start;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ADSMiCordovaTest {
    private final Start app = new Start();

    private List<String> call(String action, String adType, String placementId) throws Exception {
        // The args are the JSON array [adType, placementId] that execute reads; the placement is
        // not escaped, so it must hold no quote.
        return app.call("ADSMiCordova", action, "[\"" + adType + "\",\"" + placementId + "\"]");
    }

    private void listen() throws Exception {
        // As the first call of a test, this takes callback id ADSMiCordova1, where every later
        // plugin event arrives.
        app.call("ADSMiCordova", "setEventListener", "[]");
    }

    private List<String> user(String placementId, String act) throws Exception {
        // Acts on the placement's on-screen ad, then collects the answers once the main looper has
        // run.
        MiMoNewSdk.userActs(placementId, act);
        return app.messages();
    }

    private ViewGroup content() {
        return app.activity.findViewById(android.R.id.content);
    }

    private String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Latest message for the tag; throws if nothing was logged under it.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startsTheSdkAtTheFirstCall() throws Exception {
        // The init event arrives on the listener's own callback, which stays open.
        assertEquals(List.of("S11 ADSMiCordova1 M7 sonInit"), app.call("ADSMiCordova", "setEventListener", "[]"));
        assertEquals("init 2882303761500000002", lastLog("MiMoNewSdk"));
    }

    @Test
    public void bannerShowsAtTheBottomUntilClosed() throws Exception {
        listen();
        assertEquals(List.of("S01 ADSMiCordova2 sonLoad"), call("load", "banner", "b1"));
        List<String> shown = call("show", "banner", "b1");
        // The show answers on its own kept callback 3, while the impression goes to the listener's
        // callback 1.
        assertEquals("S11 ADSMiCordova3 sonShow", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).startsWith("S11 ADSMiCordova1 M13 sonImpression") && shown.get(1).contains("\"placementId\":\"b1\""));
        assertEquals("impression banner mi b1 mi b1 CN", lastLog("CordovaAnalytics"));

        // Child 0 is the web view that Start reads, and the banner layer comes after it.
        LinearLayout layer = (LinearLayout) content().getChildAt(1);
        assertEquals(Gravity.BOTTOM, layer.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        ViewGroup container = (ViewGroup) layer.getChildAt(0);
        DisplayMetrics dm = new DisplayMetrics();
        app.activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        assertEquals(dm.widthPixels, container.getLayoutParams().width);
        // Example: a 1080-pixel-wide display gives a height of 1080 / 392 * 114 = 314 pixels.
        assertEquals((int) (dm.widthPixels / 392f * 114), container.getLayoutParams().height);
        assertEquals(1, container.getChildCount());

        List<String> click = user("b1", "click");
        assertEquals("S11 ADSMiCordova3 sonClick", click.get(0));
        assertTrue(click.get(1), click.get(1).startsWith("S11 ADSMiCordova1 M8 sonClick"));
        assertEquals("click banner mi b1 mi b1 CN", lastLog("CordovaAnalytics"));
        // The close ends callback 3 with the two-part result onClose, true.
        assertEquals(List.of("S01 ADSMiCordova3 M8 sonClose1 t"), user("b1", "close"));

        call("load", "banner", "b2");
        // The close of b1 started the cooldown, so b2 is refused although loaded; ids 4 and 5 went
        // to the load and to this show.
        assertEquals(List.of("F09 ADSMiCordova5 M3 n-223 sbanner is cooling down"), call("show", "banner", "b2"));
        // Advancing the looper clock by 30 seconds lets the cooldown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("S11 ADSMiCordova6 sonShow", call("show", "banner", "b2").get(0));
        // Still one view, because b1's view left on its close.
        assertEquals(1, container.getChildCount());
        assertEquals(List.of("S01 ADSMiCordova7 sOK"), call("hide", "banner", "b2"));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void videoClosesWithItsReward() throws Exception {
        listen();
        call("load", "video", "v1");
        call("load", "video", "v2");
        assertEquals("S11 ADSMiCordova4 sonShow", call("show", "video", "v1").get(0));
        // The reward answers nothing by itself and only shows in the later close value.
        assertEquals(List.of(), user("v1", "reward"));
        assertEquals(List.of("S01 ADSMiCordova4 M8 sonClose1 t"), user("v1", "close"));
        assertEquals("S11 ADSMiCordova5 sonShow", call("show", "video", "v2").get(0));
        // v2 had no reward act, so its close carries false.
        assertEquals(List.of("S01 ADSMiCordova5 M8 sonClose1 f"), user("v2", "close"));
    }

    @Test
    public void interstitialNeedsANewLoadAfterHide() throws Exception {
        listen();
        call("load", "interstitial", "i1");
        assertEquals("S11 ADSMiCordova3 sonShow", call("show", "interstitial", "i1").get(0));
        assertEquals("S11 ADSMiCordova3 sonClick", user("i1", "click").get(0));
        // An interstitial close is a single-part onClose, unlike the banner and video closes.
        assertEquals(List.of("S01 ADSMiCordova3 sonClose"), user("i1", "close"));

        call("load", "interstitial", "i2");
        call("hide", "interstitial", "i2");
        // Hide dropped the loaded i2, so show finds a new, unloaded ad; ids 4 and 5 went to the
        // load and the hide.
        assertEquals(List.of("F09 ADSMiCordova6 M3 n-233 sinterstitial ad i2 is not loaded"), call("show", "interstitial", "i2"));
        assertEquals(List.of("S01 ADSMiCordova7 sonLoad"), call("load", "interstitial", "i2"));
        assertEquals("S11 ADSMiCordova8 sonShow", call("show", "interstitial", "i2").get(0));
    }

    @Test
    public void splashCoversTheWebViewUntilDismissed() throws Exception {
        listen();
        int views = content().getChildCount();
        assertEquals("S11 ADSMiCordova2 sonShow", call("show", "splash", "s1").get(0));
        // The splash layer is added after the content's existing children, at index views.
        ViewGroup splash = (ViewGroup) content().getChildAt(views);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        assertEquals(1, splash.getChildCount());
        assertEquals(List.of("S01 ADSMiCordova2 sonClose"), user("s1", "close"));
        assertEquals(views, content().getChildCount());
    }

    @Test
    public void nativeAdsAreNotSupported() throws Exception {
        listen();
        // The plugin's native factory gives null, which execute answers with -2.
        assertEquals(List.of("F09 ADSMiCordova2 M3 n-235 snative ads are not supported by mi"), call("load", "native", "n1"));
    }

    @Test
    public void refusedCallsAnswerTheirErrors() throws Exception {
        // The first call comes before initialization and answers -1.
        assertEquals(List.of("F09 ADSMiCordova1 M3 n-116 snot initialized"), call("load", "banner", "b1"));
        assertEquals(List.of("F09 ADSMiCordova2 M3 n-322 splacement id is empty"), call("load", "banner", ""));
        // A show with no prior load answers -2.
        assertEquals(List.of("F09 ADSMiCordova3 M3 n-233 sinterstitial ad i9 is not loaded"), call("show", "interstitial", "i9"));
    }
}
