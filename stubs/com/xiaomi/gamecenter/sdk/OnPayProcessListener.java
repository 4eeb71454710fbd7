// Stand-in for the Xiaomi game-centre SDK: the payment answer.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
