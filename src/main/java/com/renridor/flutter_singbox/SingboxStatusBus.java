package com.renridor.flutter_singbox;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.a0_2;

import s6.l_2;

public final class SingboxStatusBus {
    public static final SingboxStatusBus INSTANCE = new SingboxStatusBus();
    /**
     * Bound to the main looper, so posted work runs on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static l_2 listener;

    private SingboxStatusBus() {
    }

    /**
     * Runs the listener on the caller's thread; notify posts instead.
     */
    public static void dispatch(SingboxStatusPayload singboxStatusPayload) {
        notify$lambda$0(singboxStatusPayload);
    }

    private static final void notify$lambda$0(SingboxStatusPayload singboxStatusPayload) {
        // Read once into a local so the check and the call see the same listener. With no
        // listener, the payload is dropped.
        l_2 payloadListener = listener;
        if (payloadListener != null) {
            payloadListener.c(singboxStatusPayload);
        }
    }

    public final void notify(SingboxStatusPayload singboxStatusPayload) {
        handler.post(new a0_2(3, singboxStatusPayload));
    }

    public final void setListener(l_2 payloadListener) {
        listener = payloadListener;
    }
}
