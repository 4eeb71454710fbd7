// Stand-in for the Xiaomi game-centre SDK (a sign-in and billing service, not rebuilt here).
// It answers at once: login succeeds with a fresh account, payment answers unpaid, exit is confirmed,
// unless a test sets the code of the next answer.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {

    /** Payment failed: nothing was paid. */
    public static final int UNPAID = -18003;

    private static final MiCommplatform sInstance = new MiCommplatform();

    /** Set by a test's own call: the code the next login, payment or exit answers, then cleared. */
    public Integer nextLoginCode, nextPayCode, nextExitCode;

    /** The activity of the last user-agreement call. */
    public Activity agreedIn;

    public static MiCommplatform getInstance() {
        return sInstance;
    }

    public void onUserAgreed(Activity activity) {
        agreedIn = activity;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        int code = nextLoginCode == null ? 0 : nextLoginCode;
        nextLoginCode = null;
        MiAccountInfo account = code == 0
                ? new MiAccountInfo(UUID.randomUUID().toString(), UUID.randomUUID().toString()) : null;
        listener.finishLoginProcess(code, account);
    }

    public void miUniPay(Activity activity, MiBuyInfo order, OnPayProcessListener listener) {
        int code = nextPayCode == null ? UNPAID : nextPayCode;
        nextPayCode = null;
        Log.i("MiCommplatform", "miUniPay " + order + " -> " + code);
        listener.finishPayProcess(code);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        int code = nextExitCode == null ? 10001 : nextExitCode;
        nextExitCode = null;
        listener.onExit(code);
    }
}
