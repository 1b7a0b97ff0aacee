/*
 * Relays status payloads to a single listener held in a static field. notify posts delivery to the
 * main looper, while dispatch delivers at once on the calling thread. Setting a listener replaces
 * the previous one, and null stops delivery.
 */
package com.renridor.flutter_singbox;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SingboxStatusBus {
    public static final SingboxStatusBus INSTANCE = new SingboxStatusBus();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Function1<? super SingboxStatusPayload, Unit> listener;

    private SingboxStatusBus() {
    }

    public static void dispatch(SingboxStatusPayload singboxStatusPayload) {
        deliver(singboxStatusPayload);
    }

    private static final void deliver(SingboxStatusPayload singboxStatusPayload) {
        // Reading the field once into a local keeps a listener cleared after the null check from
        // being called as null.
        Function1<? super SingboxStatusPayload, Unit> payloadListener = listener;
        if (payloadListener != null) {
            payloadListener.invoke(singboxStatusPayload);
        }
    }

    public final void notify(SingboxStatusPayload singboxStatusPayload) {
        // The lambda captures the payload; delivery goes to whichever listener is set when the
        // post runs.
        handler.post(() -> deliver(singboxStatusPayload));
    }

    public final void setListener(Function1<? super SingboxStatusPayload, Unit> payloadListener) {
        listener = payloadListener;
    }
}
