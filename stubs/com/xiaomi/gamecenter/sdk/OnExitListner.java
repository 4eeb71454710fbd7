// Stand-in for the Xiaomi game-centre SDK: the exit answer (10001: the user confirmed the exit).
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
