/*
 * Tracks the default internet network and reports its interface name and index to the native
 * bridge. start records the current active network unless it is a VPN, then registers a
 * DefaultNetworkCallback. That callback updates the shared volatile defaultNetwork and calls
 * notifyUpdate. stop unregisters the callback and clears both pieces of state. On API 28 and
 * later, callbacks run on a dedicated handler thread created on first use. After a fresh start of
 * the process, defaultNetwork is null, so resendCurrent reports nothing until start or a callback
 * has set it.
 */
package com.renridor.flutter_singbox;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.net.NetworkInterface;

public final class DefaultNetworkMonitor {
    public static final DefaultNetworkMonitor INSTANCE = new DefaultNetworkMonitor();
    private static final String TAG = "DefaultNetworkMonitor";

    /**
     * Requires both the internet and the not-restricted capabilities. It is used only by the API
     * 28+ registrations; older versions follow the system default network instead.
     */
    private static final NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build();

    private static final Lazy<Handler> callbackHandler;

    static {
        // the callback handler thread is only started on first use
        callbackHandler = LazyKt.lazy(DefaultNetworkMonitor::getHandler);
    }

    /**
     * Volatile because the callback and start/stop write it while getDefaultNetwork and
     * resendCurrent read it, possibly from other threads.
     */
    static volatile Network defaultNetwork = null;
    /**
     * Non-null only after a registration succeeded; start uses it to avoid registering twice.
     */
    private static ConnectivityManager.NetworkCallback networkCallback = null;

    private DefaultNetworkMonitor() {}

    private final Handler getCallbackHandler() {
        return callbackHandler.getValue();
    }

    private final void register(ConnectivityManager.NetworkCallback callback) {
        ConnectivityManager cm = AppContextHolder.INSTANCE.getConnectivity();
        int sdk = Build.VERSION.SDK_INT;
        // API 31+ tracks the best network matching the request and API 28–30 requests such a
        // network, both on the handler thread. Older versions register for the system default
        // network without the handler.
        if (sdk >= Build.VERSION_CODES.S) {
            cm.registerBestMatchingNetworkCallback(request, callback, getCallbackHandler());
        } else if (sdk >= Build.VERSION_CODES.P) {
            cm.requestNetwork(request, callback, getCallbackHandler());
        } else {
            cm.registerDefaultNetworkCallback(callback);
        }
    }

    public final Network getDefaultNetwork() {
        return defaultNetwork;
    }

    /**
     * Reads the volatile field once into a local, so a concurrent clear cannot turn it null
     * between the check and the call. Nothing is sent when no default is known.
     */
    public final void resendCurrent() {
        Network current = defaultNetwork;
        if (current != null) {
            INSTANCE.notifyUpdate(current);
        }
    }

    public final void start() {
        if (networkCallback != null) return;

        ConnectivityManager cm = AppContextHolder.INSTANCE.getConnectivity();
        Network active = cm.getActiveNetwork();
        if (active != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            // A VPN active network is not stored as the initial default. Missing capabilities are
            // treated as non-VPN.
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                defaultNetwork = active;
            }
        }

        DefaultNetworkCallback cb = new DefaultNetworkCallback();

        try {
            register(cb);
            // Set only after register returns, so a failed registration leaves start free to try
            // again.
            networkCallback = cb;
        } catch (Exception e) {
            Log.e(TAG, "register default network callback failed", e);
        }
    }

    public final void stop() {
        ConnectivityManager.NetworkCallback cb = networkCallback;
        if (cb == null) return;

        try {
            AppContextHolder.INSTANCE.getConnectivity().unregisterNetworkCallback(cb);
        } catch (Exception e) {
            Log.w(TAG, "unregisterNetworkCallback failed", e);
        }
        // Cleared even when unregistering throws, so a later start registers afresh.
        networkCallback = null;
        defaultNetwork = null;
    }

    /**
     * Resolves the interface name from the network's link properties and returns silently when
     * there is none. A name with no matching NetworkInterface, or a failed lookup, is still sent,
     * with index -1.
     */
    final void notifyUpdate(Network network) {
        ConnectivityManager cm = AppContextHolder.INSTANCE.getConnectivity();
        LinkProperties lp = cm.getLinkProperties(network);
        String ifName = lp == null ? null : lp.getInterfaceName();
        if (ifName == null) return;

        int ifIndex;
        try {
            NetworkInterface ni = NetworkInterface.getByName(ifName);
            ifIndex = (ni != null) ? ni.getIndex() : -1;
        } catch (Exception unused) {
            ifIndex = -1;
        }

        NativeBridge.INSTANCE.dispatchInterfaceUpdate(ifName, ifIndex, false, false);
    }

    public static final Handler getHandler() {
        return createCallbackHandler();
    }

    private static final Handler createCallbackHandler() {
        HandlerThread thread = new HandlerThread("network-callback");
        // Started before getLooper, which returns null for a thread that is not alive. The thread
        // is never quit here.
        thread.start();
        Looper looper = thread.getLooper();
        return new Handler(looper);
    }
}
