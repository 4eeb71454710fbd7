/*
 * Bridges a Cordova JavaScript layer to the Xiaomi game-center SDK for login, payment and exit. At
 * startup it reads an app id from the manifest meta-data, and execute then sends each action
 * string to a handler. Login results and errors are not answered on the login call's own callback.
 * Instead they are pushed as events through the callback context saved by setEventListener, so
 * JavaScript must call setEventListener first to receive them. Purchase and exit answer on their
 * own callback contexts once the SDK's listener fires.
 */
package lantanix.plugins.xiaomi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XMCordova extends CordovaPlugin {

    private static final String TAG = "XMCordova";
    private static final String SDK_NAME = "xiaomi";
    /**
     * Long-lived channel for onLogin and onError events. It is set by setEventListener and cleared
     * in onReset, and while it is null any raised event is dropped.
     */
    private CallbackContext m_eventCallbackContext = null;
    public static boolean miSplashEnd = false;
    /**
     * Filled once in pluginInitialize and sent as the appid field of onLogin. It stays null if the
     * package lookup fails, and the array form of purchase also puts it into cpUserInfo.
     */
    private static String mMiAppID ;
    /**
     * Gates login: when false, the call fails with -401 at once and an onError event follows after
     * a one-second delay.
     */
    private static boolean sInitSucceeded = true;

    @Override
    protected void pluginInitialize() {
        PackageManager pm;
        PackageInfo info;
        pm = cordova.getContext().getPackageManager();
        try {
            // Without GET_META_DATA, applicationInfo.metaData would be null and the app-id lookup
            // below would throw.
            info = pm.getPackageInfo(cordova.getContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returning here leaves mMiAppID unset rather than failing the plugin load.
            return;
        }
        // The meta-data value carries a 3-character prefix before the actual app id
        mMiAppID = info.applicationInfo.metaData.getString("miGameAppId").substring(3);
    }

    /**
     * Returns false for unknown actions, which Cordova reports to JavaScript as an invalid action.
     * Every known action returns true, even when its result arrives later through an SDK listener.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
       if (action.equals("setEventListener")) {
            m_eventCallbackContext = callbackContext;
            return true;
        } else if (action.equals("setRoleData")) {
            //游戏角色数据上报
            callbackContext.success();
            return true;
        } else if (action.equals("exit")) {
            this.exit(args, callbackContext);
            return true;
        } else  if(action.equals("login")) {
            this.Login(args,callbackContext);
            return true;
        } else if(action.equals("purchase")) {
            this.purchase(args,callbackContext);
            return true;
        } else if(action.equals("init")) {
            this.init(args,callbackContext);
            return true;
        }else if(action.equals("completeTransaction")) {
            this.completeTransaction(args,callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Reports success without calling the SDK.
     */
    private void init(JSONArray args, CallbackContext callbackContext) throws JSONException {
        callbackContext.success();
    }


    //登录
    private void Login(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!sInitSucceeded) {
            callbackContext.error(-401);
            // The delayed event arrives one second after the direct error reply, so JavaScript
            // sees both the callback error and an onError event.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    raiseJSError(-401, "login failed:sdk not yet initialized, wait for 1 second");
                }
            }, 1000);
            return ;
        }
        // The optional first argument is an options object, and only userAgreementAccepted is read
        // from it. A missing object or a false or missing flag skips the onUserAgreed call.
        JSONObject jsbObj = args.optJSONObject(0);
        if (jsbObj != null) {
            if (jsbObj.optBoolean("userAgreementAccepted", false)) {
                MiCommplatform.getInstance().onUserAgreed(this.cordova.getActivity());
            }
        }

        // On this path success is reported only through the onLogin event; the login call's
        // callbackContext is not answered.
        MiCommplatform.getInstance().miLogin(this.cordova.getActivity(), new OnLoginProcessListener() {
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                // Code 0 is success. Code -12 and every other non-zero code become an onError
                // event with error code -401, differing only in the message.
                switch (code) {
                    case -12:
                        raiseJSError(-401, "MI_XIAOMI_PAYMENT_ERROR_CANCEL");
                        break;
                    case 0:
                        String uid = accountInfo.getUid();
                        String sessionId = accountInfo.getSessionId();
                        // raiseJSEvent turns this map into a JSON object with sdkName "xiaomi",
                        // session, uid and appid.
                        Map<String, String> eventMap = new HashMap<>(4);
                        eventMap.put("sdkName", SDK_NAME);
                        eventMap.put("session", sessionId);
                        eventMap.put("uid", uid);
                        eventMap.put("appid", mMiAppID);
                        raiseJSEvent("onLogin", eventMap);
                        break;
                    default:
                        raiseJSError(-401, "MI_ERROR_LOGIN");
                }
            }
        });
    }

    //支付
    private void purchase(JSONArray args,final CallbackContext callbackContext) throws JSONException {

        // The first argument is either an object with named fields or an array read by position.
        // If it is neither, args.getJSONArray throws JSONException.
        Object cpOrderInfo = args.get(0);
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        String cpOrderId;

        if(cpOrderInfo instanceof JSONObject) {
            JSONObject json = (JSONObject) cpOrderInfo;
            cpOrderId = json.getString("cpOrderId");
            if(json.has("cpUserInfo")) {
                miBuyInfo.setCpUserInfo(json.getString("cpUserInfo"));
            }
            // A product code selects a catalogue purchase, with count defaulting to 1. Amount is
            // used only when there is no product code, and an object with neither sets no price.
            if(json.has("productCode")) {
                miBuyInfo.setProductCode(json.getString("productCode"));
                int count = json.optInt("count", 1);
                miBuyInfo.setCount(count);
            } else {
                if(json.has("amount")) {
                    miBuyInfo.setAmount(json.getInt("amount"));
                }
            }
        } else {
            // In the array form the order id ends up as the element at index 1, and index 2 is
            // parsed as the integer amount, so a non-numeric price throws NumberFormatException.
            JSONArray cpOrder = args.getJSONArray(0);
            cpOrderId = cpOrder.getString(0);
            cpOrderId = cpOrder.getString(1);
            String price = cpOrder.getString(2);
            miBuyInfo.setCpUserInfo(mMiAppID);
            miBuyInfo.setAmount(Integer.parseInt(price));
        }
        miBuyInfo.setCpOrderId(cpOrderId);

        // The listener answers on the purchase callback. Code 0 succeeds with "ok", and -18004
        // gives an error whose payload is the array of -210 and a cancel message. Any other code
        // gives an error array of -220 and the code itself.
        MiCommplatform.getInstance().miUniPay(this.cordova.getActivity(), miBuyInfo, code ->  {
            switch (code) {
                case 0:
                    callbackContext.success("ok");
                    break;
                case -18004:
                    if (null != callbackContext) {
                        PluginResult err =  new PluginResult(Status.ERROR, -210);
                        PluginResult context =  new PluginResult(Status.ERROR, "支付取消");
                        ArrayList<PluginResult> arr = new ArrayList<PluginResult>(2);
                        arr.add(err);
                        arr.add(context);
                        callbackContext.sendPluginResult(new PluginResult(Status.ERROR, arr));
                    }
                    break;
                default:
                    if (null != callbackContext) {
                        PluginResult err =  new PluginResult(Status.ERROR, -220);
                        PluginResult context =  new PluginResult(Status.ERROR, code);
                        ArrayList<PluginResult> arr = new ArrayList<PluginResult>(2);
                        arr.add(err);
                        arr.add(context);
                        callbackContext.sendPluginResult(new PluginResult(Status.ERROR, arr));
                    }
                    break;
            }
        });
    }

    private void completeTransaction(JSONArray args, CallbackContext callbackContext) throws JSONException {
        callbackContext.success();
    }

    /**
     * Dropping the listener on page reset keeps events from going to a page that no longer exists,
     * so JavaScript must register again after a reset.
     */
    public void onReset(){
        super.onReset();
        if (null != m_eventCallbackContext) {
            m_eventCallbackContext = null;
        }
    }

    /**
     * Sends a multipart result whose first part is the event name and whose second part, if given,
     * is the data as a JSON object. keepCallback lets the same listener context receive later
     * events.
     */
    private void raiseJSEvent(String ename, Map<String, String> eventData) {
        if (null == m_eventCallbackContext) {
            return;
        }
        PluginResult name =  new PluginResult(Status.OK, ename);
        ArrayList<PluginResult> arr = new ArrayList<PluginResult>(2);
        arr.add(name);
        if (null != eventData) {
            PluginResult content =  new PluginResult(Status.OK, new JSONObject(eventData));
            arr.add(content);
        }
        PluginResult result = new PluginResult(Status.OK, arr);
        result.setKeepCallback(true);
        m_eventCallbackContext.sendPluginResult(result);
    }

    /**
     * Error codes are sent as strings; for example, -401 becomes "-401" under errCode.
     */
    private void raiseJSError(int errcode, String errmsg) {
        Map<String, String> errorEventData = new HashMap<>(2);
        errorEventData.put("errCode", Integer.toString(errcode));
        errorEventData.put("errMessage", errmsg);
        raiseJSEvent("onError", errorEventData);
    }

    private void exit(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Code 10001 finishes the activity on the UI thread without answering the callback. Any
        // other code reports success and leaves the app running.
        MiCommplatform.getInstance().miAppExit(this.cordova.getActivity(), new OnExitListner() {

            @Override
            public void onExit(int code) {
                if(10001 == code){
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cordova.getActivity().finish();
                        }
                    });
                }else{
                    callbackContext.success();
                }
            }
        });
    }
}
