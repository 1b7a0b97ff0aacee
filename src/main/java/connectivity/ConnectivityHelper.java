/*
 * Maps a network's capabilities to transport names for the connectivity stream; the static mapper
 * needs no instance, and an instance only keeps a ConnectivityManager.
 */
package connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;

/** Reads the connection types of a network for the connectivity stream. */
public final class ConnectivityHelper {
    public final ConnectivityManager connectivityManager;

    public ConnectivityHelper(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /** The names of the network's transports; "none" without a network or a known transport. */
    public static ArrayList<String> fromCapabilities(NetworkCapabilities capabilities) {
        ArrayList<String> types = new ArrayList<>();
        if (capabilities != null) {
            // Several transports give several names in this fixed order, so Wi-Fi with a VPN gives
            // ["wifi", "vpn"].
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth");
            // "other" is added only when none of the five transports matched but the network
            // claims internet capability.
            if (types.isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                types.add("other");
            }
        }
        // Covers null capabilities and networks with neither a listed transport nor internet, so
        // the list is never empty.
        if (types.isEmpty()) types.add("none");
        return types;
    }
}
