/*
 * Robolectric tests of the XMCordova plugin through the Cordova bridge. They steer the stubbed
 * game SDK singleton by setting its next result codes and read back what it logged. The tests
 * cover login events on the listener, payment answers, exit confirmation, plain success answers,
 * and a page reset dropping the listener.
 */
package lantanix.plugins.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.xiaomi.gamecenter.sdk.MiCommplatform;

import io.cordova.hellocordova.Start;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XMCordovaTest {
    private final Start app = new Start();
    private final MiCommplatform sdk = MiCommplatform.getInstance();

    private List<String> call(String action, String args) throws Exception {
        return app.call("XMCordova", action, args);
    }

    private String lastPayment() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MiCommplatform");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void loginAnswersTheListener() throws Exception {
        call("setEventListener", "[]");
        // Cleared, so the asserts show whether this login passed the activity on.
        sdk.agreedIn = null;
        call("login", "[]");
        // Without userAgreementAccepted, the SDK is not told of the agreement.
        assertNull(sdk.agreedIn);
        // The login event comes on the listener's callback 1, not on the login call.
        String login = call("login", "[{\"userAgreementAccepted\":true}]").get(0);
        assertSame(app.activity, sdk.agreedIn);
        assertTrue(login, login.startsWith("S11 XMCordova1 M8 sonLogin"));
        // The event data is the JSON object that starts at the first brace.
        JSONObject event = new JSONObject(login.substring(login.indexOf('{')));
        assertEquals("xiaomi", event.getString("sdkName"));
        assertEquals("2882303761500000001", event.getString("appid"));
        assertTrue(event.getString("uid").length() > 0 && event.getString("session").length() > 0);

        // The asserts below show -12 answered as a cancel and -102 as a login error.
        sdk.nextLoginCode = -12;
        String cancel = call("login", "[]").get(0);
        assertTrue(cancel, cancel.contains("sonError") && cancel.contains("MI_XIAOMI_PAYMENT_ERROR_CANCEL"));
        sdk.nextLoginCode = -102;
        String error = call("login", "[]").get(0);
        assertTrue(error, error.contains("sonError") && error.contains("MI_ERROR_LOGIN"));
    }

    @Test
    public void purchaseAnswersThePayment() throws Exception {
        // The stub's default code -18003 fails the purchase with two numbers, the plugin's -220
        // and the SDK's code.
        assertEquals(List.of("F09 XMCordova1 M5 n-2207 n-18003"),
                call("purchase", "[{\"cpOrderId\":\"o1\",\"productCode\":\"gold\",\"count\":3}]"));
        // In the object form, order, product and count pass through, with no user and a zero
        // amount.
        assertEquals("miUniPay order=o1 user=null product=gold count=3 amount=0 -> -18003", lastPayment());

        sdk.nextPayCode = 0;
        assertEquals(List.of("S01 XMCordova2 sok"), call("purchase", "[{\"cpOrderId\":\"o2\",\"amount\":600}]"));
        assertEquals("miUniPay order=o2 user=null product=null count=0 amount=600 -> 0", lastPayment());

        sdk.nextPayCode = -18004;
        // In the array form [app, order, amount], the user field gets the app id and the amount
        // string is parsed.
        assertEquals(List.of("F09 XMCordova3 M5 n-2105 s支付取消"), call("purchase", "[[\"app\",\"o3\",\"600\"]]"));
        assertEquals("miUniPay order=o3 user=2882303761500000001 product=null count=0 amount=600 -> -18004", lastPayment());

        String noNumber = call("purchase", "[[\"app\",\"o4\",\"six\"]]").get(0);
        // A non-numeric amount fails with a string message rather than codes, and the init that
        // follows shows the plugin still answers.
        assertTrue(noNumber, noNumber.startsWith("F09 XMCordova4 s"));
        assertEquals(List.of("S01 XMCordova5 sOK"), call("init", "[]"));
    }

    @Test
    public void exitFinishesOnlyWhenConfirmed() throws Exception {
        sdk.nextExitCode = 0;
        // The first exit only answers OK and leaves the activity running; the second finishes it
        // without an answer.
        assertEquals(List.of("S01 XMCordova1 sOK"), call("exit", "[]"));
        assertTrue(!app.activity.isFinishing());
        assertEquals(List.of(), call("exit", "[]"));
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void initRoleDataAndTransactionAnswerSuccess() throws Exception {
        assertEquals(List.of("S01 XMCordova1 sOK"), call("init", "[]"));
        assertEquals(List.of("S01 XMCordova2 sOK"), call("setRoleData", "[{\"roleId\":\"r1\"}]"));
        assertEquals(List.of("S01 XMCordova3 sOK"), call("completeTransaction", "[\"o1\"]"));
    }

    @Test
    public void resetDropsTheListener() throws Exception {
        call("setEventListener", "[]");
        // A page start makes Cordova reset its plugins and clear the bridge secret, so open asks
        // for a new one.
        shadowOf(app.webView).getWebViewClient().onPageStarted(app.webView, "file:///android_asset/www/index.html", null);
        app.open();
        // The login event has no listener left to reach, so nothing comes back.
        assertEquals(List.of(), call("login", "[]"));
    }
}
