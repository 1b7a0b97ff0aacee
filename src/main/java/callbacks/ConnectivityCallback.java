/*
 * Turns network callbacks into connection-type lists: a capability change is mapped through
 * ConnectivityHelper, and a loss is mapped from null, which yields ["none"]. Each list is posted
 * to the stream handler's main handler, so the sink is called on that handler's thread instead of
 * the thread delivering the callback.
 */
package callbacks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import connectivity.ConnectivityHelper;

import java.util.ArrayList;

import network.ConnectivityStreamHandler;

import runnables.ListUpdateRunnable;

/** Sends the connection types to the stream handler's sink on each change of the default network. */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final ConnectivityStreamHandler handler;

    public ConnectivityCallback(int kind, ConnectivityStreamHandler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        send(ConnectivityHelper.fromCapabilities(capabilities));
    }

    @Override
    public void onLost(Network network) {
        send(ConnectivityHelper.fromCapabilities(null));
    }

    private void send(ArrayList<String> types) {
        handler.mainHandler.post(new ListUpdateRunnable(2, handler, types));
    }
}
