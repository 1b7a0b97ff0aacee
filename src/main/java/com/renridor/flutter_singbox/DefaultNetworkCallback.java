/*
 * Forwards connectivity callbacks to the monitor. A network that becomes available is stored as
 * the default and reported. Link changes are reported only for that default. Losing the default
 * clears it and sends the native bridge an empty interface name with index -1.
 */
package com.renridor.flutter_singbox;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onAvailable(Network network) {
        DefaultNetworkMonitor.defaultNetwork = network;
        DefaultNetworkMonitor.INSTANCE.notifyUpdate(network);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        DefaultNetworkMonitor defaultNetworkMonitor = DefaultNetworkMonitor.INSTANCE;
        if (network.equals(defaultNetworkMonitor.getDefaultNetwork())) {
            defaultNetworkMonitor.notifyUpdate(network);
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onLost(Network network) {
        DefaultNetworkMonitor defaultNetworkMonitor = DefaultNetworkMonitor.INSTANCE;
        // Losing any network other than the stored default is ignored, so a secondary network
        // dropping does not clear the reported interface.
        if (network.equals(defaultNetworkMonitor.getDefaultNetwork())) {
            DefaultNetworkMonitor.defaultNetwork = null;
            NativeBridge.INSTANCE.dispatchInterfaceUpdate("", -1, false, false);
        }
    }
}
