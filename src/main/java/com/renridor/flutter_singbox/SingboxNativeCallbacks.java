/*
 * Declares the platform operations an implementer must supply: opening the tunnel, socket control,
 * DNS cache, interface and Wi-Fi queries, system proxy and certificates, notifications, and
 * service reload or stop. Several results are returned as strings built as JSON, which is why
 * those methods declare JSONException.
 */
package com.renridor.flutter_singbox;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONException;

public interface SingboxNativeCallbacks {
    void autoDetectControl(int fd);

    void clearDNSCache();

    void closeDefaultInterfaceMonitor();

    /**
     * The five connection values identify the socket whose owner is looked up.
     */
    String findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws JSONException;

    String getInterfaces() throws SocketException, UnknownHostException, JSONException;

    String getSystemProxyStatus();

    boolean includeAllNetworks();

    int openTun(String options) throws UnknownHostException, JSONException;

    String readWIFIState() throws JSONException;

    void sendNotification(String notification);

    void serviceReload();

    void serviceStop();

    void setSystemProxyEnabled(boolean enabled);

    void startDefaultInterfaceMonitor();

    /**
     * Failures in reading, the key store, the algorithm or certificate parsing reach the caller as
     * checked exceptions.
     */
    String systemCertificates() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectControl();

    boolean useProcFS();

    void writeDebugMessage(String message);
}
