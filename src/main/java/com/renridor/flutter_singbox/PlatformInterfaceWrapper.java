/*
 * Default implementations of the core's platform callbacks, built from Android system services
 * obtained through AppContextHolder and returned to native code as JSON strings via the DTO
 * helpers. The core calls these to list interfaces, find which app owns a connection, read Wi-Fi
 * state and load system CA certificates. The default-interface monitor is started and stopped
 * through DefaultNetworkMonitor. openTun and sendNotification only throw here, so an implementing
 * service has to override them before the core can open a tunnel or post notifications.
 */
package com.renridor.flutter_singbox;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.system.OsConstants;
import android.util.Base64;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

/**
 * Platform callbacks for the sing-box core, backed by Android's
 * ConnectivityManager, WifiManager and the AndroidCAStore key store.
 *
 *  - [openTun] and [sendNotification] must be implemented by
 *    [SingboxVpnService]; the defaults here only throw.
 */
public interface PlatformInterfaceWrapper extends SingboxNativeCallbacks {

    @Override
    default void autoDetectControl(int fd) {}
    @Override
    default void clearDNSCache() {}
    @Override
    default void sendNotification(String json) {
        throw new IllegalStateException("sendNotification must be implemented by SingboxVpnService");
    }

    @Override
    default boolean includeAllNetworks() { return false; }
    @Override
    default boolean underNetworkExtension() { return false; }
    @Override
    default boolean usePlatformAutoDetectControl() { return true; }
    /**
     * Below Android Q (API 29) process lookup uses /proc, because getConnectionOwnerUid in
     * findConnectionOwner only exists from API 29 on.
     */
    @Override
    default boolean useProcFS() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q; }

    @Override
    default void startDefaultInterfaceMonitor() {
        DefaultNetworkMonitor monitor = DefaultNetworkMonitor.INSTANCE;
        monitor.start();
        // Resending right after start reports the current default network at once instead of
        // waiting for the next change.
        monitor.resendCurrent();
    }

    @Override
    default void closeDefaultInterfaceMonitor() {
        DefaultNetworkMonitor.INSTANCE.stop();
    }

    @Override
    default int openTun(String optionsJson) throws UnknownHostException, JSONException {
        throw new IllegalStateException("openTun must be implemented by SingboxVpnService");
    }

    @Override
    default String findConnectionOwner(
            int ipProtocol,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort
    ) throws JSONException {
        AppContextHolder holder = AppContextHolder.INSTANCE;
        ConnectivityManager connectivity = holder.getConnectivity();
        int uid = connectivity.getConnectionOwnerUid(
                ipProtocol,
                new InetSocketAddress(sourceAddress, sourcePort),
                new InetSocketAddress(destinationAddress, destinationPort)
        );
        // getConnectionOwnerUid returns -1 when no owner is found, and that case is turned into an
        // exception.
        if (uid == -1) throw new IllegalStateException("android: connection owner not found");

        PackageManager pm = holder.getPackageManager();
        String[] packagesForUid = pm.getPackagesForUid(uid);
        // A uid with no packages gives an empty list and an empty package name, and the user field
        // is always empty, e.g. uid 10123 with packages [a, b] gives name "a" and list [a, b].
        List<String> packages = Arrays.asList(packagesForUid != null
                ? packagesForUid
                : new String[0]);
        String first = packages.isEmpty() ? null : packages.get(0);
        String user = "";
        return new ConnectionOwnerDto(uid, first == null ? "" : first,
                user, packages).toJsonString();
    }

    @Override
    default String getInterfaces() throws SocketException, UnknownHostException, JSONException {
        AppContextHolder holder = AppContextHolder.INSTANCE;
        ConnectivityManager connectivity = holder.getConnectivity();
        // Each Android Network is matched by interface name to a java.net NetworkInterface; a
        // network is skipped if it lacks link properties, capabilities or a name, or has no
        // matching interface.
        Network[] networks = connectivity.getAllNetworks();
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        List<NetworkInterfaceDto> result = new ArrayList<>();
        for (Network network : networks) {
            LinkProperties prop = connectivity.getLinkProperties(network);
            if (prop == null) continue;
            NetworkCapabilities cap = connectivity.getNetworkCapabilities(network);
            if (cap == null) continue;
            String name = prop.getInterfaceName();
            if (name == null) continue;
            NetworkInterface ni = null;
            for (NetworkInterface i : interfaces) {
                if (Objects.equals(i.getName(), name)) { ni = i; break; }
            }
            if (ni == null) continue;

            // Transports are checked in priority order, so a network reporting both Wi-Fi and
            // cellular is classed as Wi-Fi.
            int interfaceType;
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                interfaceType = INTERFACE_TYPE_WIFI;
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                interfaceType = INTERFACE_TYPE_CELLULAR;
            } else {
                interfaceType = cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        ? INTERFACE_TYPE_ETHERNET
                        : INTERFACE_TYPE_OTHER;
            }
            // If the MTU cannot be read, the failure is logged and the interface is still
            // reported, with MTU 0.
            int mtu = 0;
            try {
                mtu = ni.getMTU();
            } catch (Throwable e) {
                android.util.Log.e("PlatformInterface", "failed to get mtu for " + name, e);
            }
            int flags = 0;
            // UP and RUNNING come from the INTERNET capability rather than kernel state, so a
            // connected network without internet is reported with neither flag.
            if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
            }
            if (ni.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
            if (ni.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
            if (ni.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
            int index = ni.getIndex();

            List<String> addresses = new ArrayList<>();
            for (InterfaceAddress addr : ni.getInterfaceAddresses()) {
                addresses.add(toPrefix(addr));
            }
            List<String> dns = new ArrayList<>();
            for (InetAddress a : prop.getDnsServers()) {
                String s = a.getHostAddress();
                if (s != null) dns.add(s);
            }
            // Metered is the inverse of NOT_METERED, so networks that do not declare the
            // capability count as metered.
            boolean metered = !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);

            result.add(new NetworkInterfaceDto(index, mtu, name, addresses, flags,
                    interfaceType, dns, metered));
        }
        return DtoKt.toJsonArrayString(result);
    }

    @Override
    default String systemCertificates() throws java.io.IOException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException {
        List<String> pem = new ArrayList<>();
        // AndroidCAStore has to be loaded with null arguments before its aliases can be read; it
        // holds system and user-installed CAs.
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null, null);
        java.util.Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            java.security.cert.Certificate cert = keyStore.getCertificate(aliases.nextElement());
            byte[] der = cert.getEncoded();
            String base64 = Base64.encodeToString(der, Base64.NO_WRAP);
            // Each DER certificate becomes one unwrapped base64 line between PEM markers, giving
            // one PEM string per alias.
            pem.add("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----");
        }
        return DtoKt.stringListToJsonString(pem);
    }

    @Override
    @SuppressLint("MissingPermission")
    default String readWIFIState() throws JSONException {
        WifiInfo wifi = AppContextHolder.INSTANCE.getWifiManager().getConnectionInfo();
        // No connection info gives an empty string, not JSON; a hidden SSID gives a DTO with empty
        // SSID and BSSID.
        if (wifi == null) return "";
        String ssid = wifi.getSSID();
        if ("<unknown ssid>".equals(ssid)) {
            return new WifiStateDto("", "").toJsonString();
        }
        // Android reports UTF-8 SSIDs in double quotes, so "\"home\"" becomes "home".
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return new WifiStateDto(ssid, wifi.getBSSID()).toJsonString();
    }

    /**
     * Interface fields are implicitly public static final; the Companion below repeats the same
     * four values.
     */
    int INTERFACE_TYPE_WIFI = 0;
    int INTERFACE_TYPE_CELLULAR = 1;
    int INTERFACE_TYPE_ETHERNET = 2;
    int INTERFACE_TYPE_OTHER = 3;

    /** Formats an interface address as "address/prefix-length". */
    private static String toPrefix(InterfaceAddress addr) throws UnknownHostException {
        if (addr.getAddress() instanceof Inet6Address) {
            return InetAddress.getByAddress(addr.getAddress().getAddress()).getHostAddress()
                    + "/" + addr.getNetworkPrefixLength();
        }
        return addr.getAddress().getHostAddress() + "/" + addr.getNetworkPrefixLength();
    }

    /** Companion holding the interface type constants. */
    Companion Companion = new Companion();

    /**
     * Repeats the interface type constants under Companion with the same values.
     */
    final class Companion {
        public static final int INTERFACE_TYPE_CELLULAR = 1;
        public static final int INTERFACE_TYPE_ETHERNET = 2;
        public static final int INTERFACE_TYPE_OTHER = 3;
        public static final int INTERFACE_TYPE_WIFI = 0;

        private Companion() {}
    }
}
