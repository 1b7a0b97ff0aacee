/*
 * Tests the platform-callback methods that SingboxVpnService offers the core, each against a
 * service built and created for that test under Robolectric. The helpers fill the shadow
 * ConnectivityManager with networks whose transports, internet capability, interface name and DNS
 * server the test picks. Each test then calls one service method and checks either its JSON answer
 * or what it left in the shadowed tun builder, native bridge, package manager or Wi-Fi state. Some
 * tests lower Build.VERSION.SDK_INT, and tearDown sets it back to 35 before destroying the
 * service, so one test's API level does not carry into the next.
 */
package com.renridor.flutter_singbox

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.system.OsConstants
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import stubs.AndroidCAStoreProvider
import stubs.ShadowNativeBridge
import stubs.ShadowProtectingVpnService
import stubs.ShadowVpnServiceBuilder
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class PlatformCallbacksTest {
    /**
     * Runs before the property initialisers below, so the service is created with a null prepare
     * result, which the VPN API reads as consent already given.
     */
    init {
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * JUnit 4 makes a new instance of this class for each test method, so each test gets its own
     * created service.
     */
    private val controller = Robolectric.buildService(SingboxVpnService::class.java).create()
    private val service = controller.get()
    private val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * This is the host JVM's real loopback interface. Networks named "lo" below resolve to it, so
     * index, MTU, addresses and flags come from a real interface.
     */
    private val lo = NetworkInterface.getByName("lo")

    @After
    fun tearDown() {
        // Resets the API level that some tests change, and does so before destroy, so teardown
        // also runs at 35.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        // Destroying the service also closes the tun descriptor kept from openTun, as the first
        // openTun test checks.
        controller.destroy()
    }

    /** A connected network with no capabilities nor link properties; its NetworkInfo type is its id. */
    private fun bareNetwork(id: Int): Network = ShadowNetwork.newInstance(id).also {
        shadowOf(cm).addNetwork(it, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, id, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * Marks the network with NET_CAPABILITY_INTERNET unless internet is false. A null ifName gives
     * it no link properties, and so no interface name and no DNS server.
     */
    private fun network(id: Int, ifName: String?, vararg transports: Int, internet: Boolean = true): Network {
        val network = bareNetwork(id)
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        if (internet) shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        if (ifName != null) shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = ifName
            addDnsServer(InetAddress.getByName("192.0.2.53"))
        })
        return network
    }

    /**
     * Builds the JSON string that openTun parses. It has one IPv4 address, no IPv6, a DNS address
     * and MTU 1400. It also has one route, one exclusion and one route range with different
     * prefixes, so a test can tell which route source openTun used.
     */
    private fun tunOptions(autoRoute: Boolean) = JSONObject()
        .put("inet4_address", JSONArray().put(JSONObject().put("address", "172.19.0.1").put("prefix", 30)))
        .put("inet6_address", JSONArray())
        .put("dns_server_address", "172.19.0.2")
        .put("mtu", 1400).put("auto_route", autoRoute).put("strict_route", false)
        .put("inet4_route_address", JSONArray().put(JSONObject().put("address", "198.18.0.0").put("prefix", 15)))
        .put("inet4_route_exclude_address", JSONArray().put(JSONObject().put("address", "10.0.0.0").put("prefix", 8)))
        .put("inet4_route_range", JSONArray().put(JSONObject().put("address", "198.18.0.0").put("prefix", 16)))
        .toString()

    @Test
    fun openTunBuildsTheTunnelAndReturnsItsDescriptor() {
        // openTun returns the established tunnel's descriptor number, and the shadow builder
        // records every setting it was given.
        val fd = service.openTun(tunOptions(autoRoute = true))
        val tun = ShadowVpnServiceBuilder.lastEstablished()
        assertEquals(tun.tunnel.fd, fd)
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        // With auto_route at API 35, routes come from inet4_route_address (/15) rather than
        // inet4_route_range (/16), and the exclusion is applied.
        assertEquals(listOf("198.18.0.0/15"), tun.routes)
        assertEquals(listOf("10.0.0.0/8"), tun.excludedRoutes)
        // The descriptor number was handed out, yet destroying the service must still close the
        // descriptor it kept.
        controller.destroy()
        assertFalse("kept for closing", tun.tunnel.fileDescriptor.valid())
    }

    @Test
    fun openTunBelowApi33UsesRangesWithoutExclusions() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        service.openTun(tunOptions(autoRoute = true))
        val tun = ShadowVpnServiceBuilder.lastEstablished()
        assertEquals(listOf("198.18.0.0/16"), tun.routes)
        assertTrue(tun.excludedRoutes.isEmpty())
    }

    @Test
    fun openTunWithoutAutoRouteAddsNoRoutesNorDns() {
        // With auto_route false, the routes, exclusions and DNS server are all left out of the
        // builder.
        service.openTun(tunOptions(autoRoute = false))
        val tun = ShadowVpnServiceBuilder.lastEstablished()
        assertTrue(tun.routes.isEmpty() && tun.excludedRoutes.isEmpty() && tun.dnsServers.isEmpty())
    }

    @Test
    fun openTunRefusesWithoutVpnPermission() {
        // A non-null prepare result means consent is missing, so openTun must throw with this
        // message and not establish a tunnel.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        try {
            val error = assertThrows(IllegalStateException::class.java) { service.openTun(tunOptions(true)) }
            assertEquals("android: missing vpn permission", error.message)
        } finally {
            // Reset in finally, so the consent result does not stay set if an assertion fails.
            ShadowVpnService.setPrepareResult(null)
        }
    }

    @Test
    fun autoDetectControlProtectsTheSocket() {
        // The descriptor goes to VpnService.protect so that socket bypasses the tunnel. The shadow
        // records each descriptor it was given.
        service.autoDetectControl(42)
        assertEquals(listOf(42), Shadow.extract<ShadowProtectingVpnService>(service).protectedDescriptors)
    }

    @Test
    fun findConnectionOwnerNamesTheUidAndItsPackages() {
        // A real loopback TCP connection gives the system a socket to look up. Port 0 lets the OS
        // choose a free port.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(server.inetAddress, server.localPort).use { client ->
                val uid = Files.getAttribute(Paths.get("/proc/self"), "unix:uid") as Int
                // Two packages share the uid. The first becomes package_name, and both appear in
                // packages in the same order.
                shadowOf(service.packageManager).setPackagesForUid(uid, "com.example.a", "com.example.b")
                val owner = JSONObject(service.findConnectionOwner(
                    OsConstants.IPPROTO_TCP, "127.0.0.1", client.localPort, "127.0.0.1", server.localPort))
                assertEquals(uid, owner.getInt("uid"))
                assertEquals("com.example.a", owner.getString("package_name"))
                // The user field is reported as an empty string.
                assertEquals("", owner.getString("user"))
                assertEquals(JSONArray(listOf("com.example.a", "com.example.b")).toString(), owner.getJSONArray("packages").toString())
            }
        }
        // Loopback ports 1 and 2 have no connection between them, so the lookup fails with the
        // fixed message.
        val error = assertThrows(IllegalStateException::class.java) {
            service.findConnectionOwner(OsConstants.IPPROTO_TCP, "127.0.0.1", 1, "127.0.0.1", 2)
        }
        assertEquals("android: connection owner not found", error.message)
    }

    @Test
    fun getInterfacesListsBackedInterfacesWithTheirType() {
        // Cleared first, so only the seven networks below are visible.
        shadowOf(cm).clearAllNetworks()
        // The expected types [0,1,2,3] come from networks 101 to 104. 101 has wifi, cellular and
        // ethernet and gets 0. 102 has cellular and ethernet and gets 1. 103 has ethernet only and
        // gets 2. The VPN-only 104 gets 3.
        network(101, "lo", TRANSPORT_ETHERNET, TRANSPORT_CELLULAR, TRANSPORT_WIFI)
        network(102, "lo", TRANSPORT_ETHERNET, TRANSPORT_CELLULAR)
        network(103, "lo", TRANSPORT_ETHERNET, internet = false)
        network(104, "lo", TRANSPORT_VPN)
        // No host interface has this name, so this network is left out even though it has link
        // properties.
        network(105, "nosuch0", TRANSPORT_WIFI)
        // Network 106 has no interface name and 107 has no capabilities, and both are left out of
        // the list.
        network(106, null, TRANSPORT_WIFI)
        bareNetwork(107)

        val list = JSONArray(service.interfaces)
        assertEquals(listOf(0, 1, 2, 3), (0 until list.length()).map { list.getJSONObject(it).getInt("type") })
        val first = list.getJSONObject(0)
        assertEquals("lo", first.getString("name"))
        // Index and MTU come from the host NetworkInterface named lo, not from the shadow network.
        assertEquals(lo.index, first.getInt("index"))
        assertEquals(lo.mtu, first.getInt("mtu"))
        val addresses = first.getJSONArray("addresses")
        assertTrue(addresses.toString(), (0 until addresses.length()).any { addresses.getString(it) == "127.0.0.1/8" })
        assertEquals("192.0.2.53", first.getJSONArray("dns_servers").getString(0))
        // No NET_CAPABILITY_NOT_METERED was added to these shadow capabilities, so network 101 is
        // reported as metered.
        assertTrue(first.getBoolean("metered"))
        // Only these three bits are compared, so any other flags the host sets on lo do not
        // matter.
        val up = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        assertEquals(up or OsConstants.IFF_LOOPBACK, first.getInt("flags") and (up or OsConstants.IFF_LOOPBACK))
        // Index 2 is network 103, which lacks NET_CAPABILITY_INTERNET, so it is reported neither
        // up nor running even though lo itself is up.
        assertEquals(0, list.getJSONObject(2).getInt("flags") and up)
    }

    @Test
    fun systemCertificatesArePemStringsOfTheCaStore() {
        // Registers a provider for the AndroidCAStore keystore type in this JVM, so the service
        // and the test read the same store.
        AndroidCAStoreProvider.install()
        val store = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
        // The service returns one PEM string per store entry, so the counts must match.
        val pems = JSONArray(service.systemCertificates())
        assertEquals(store.size(), pems.length())
        val pem = pems.getString(0)
        // Each PEM has its header and footer lines and no trailing newline.
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n") && pem.endsWith("\n-----END CERTIFICATE-----"))
        // The test expects the whole base64 body on the single line after the header. Decoding
        // that line must give back the DER bytes of one of the store's certificates.
        val der = Base64.decode(pem.lines()[1], Base64.DEFAULT)
        assertTrue(store.aliases().toList().any { store.getCertificate(it).encoded.contentEquals(der) })
    }

    @Test
    fun readWifiStateStripsQuotesAndHidesUnknownSsid() {
        val wifi = service.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        // readWIFIState is expected to return this SSID as the plain name home, with no
        // surrounding quotes.
        shadowOf(info).setSSID("home")
        shadowOf(info).setBSSID("02:00:00:00:00:01")
        shadowOf(wifi).setConnectionInfo(info)
        assertEquals("""{"ssid":"home","bssid":"02:00:00:00:00:01"}""", service.readWIFIState())
        // With an empty SSID, readWIFIState blanks both fields, even though the BSSID is still
        // set.
        shadowOf(info).setSSID("")
        assertEquals("""{"ssid":"","bssid":""}""", service.readWIFIState())
    }

    @Test
    fun defaultInterfaceMonitorFollowsTheDefaultNetwork() {
        shadowOf(cm).clearAllNetworks()
        // The wifi network names the real lo interface, while the other network's nosuch0 does not
        // exist on this host.
        val wifi = network(201, "lo", TRANSPORT_WIFI)
        val other = network(202, "nosuch0", TRANSPORT_CELLULAR)
        // The active network seeds the monitor's default before any callback fires.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(wifi))
        service.startDefaultInterfaceMonitor()
        // The native bridge is handed name#index, here using lo's index on the host.
        assertEquals("lo#${lo.index}", ShadowNativeBridge.defaultInterface())
        val callback = shadowOf(cm).networkCallbacks.single()

        // Losing or changing a network that is not the current default leaves the reported default
        // unchanged.
        callback.onLost(other)
        callback.onLinkPropertiesChanged(other, cm.getLinkProperties(other)!!)
        assertEquals("lo#${lo.index}", ShadowNativeBridge.defaultInterface())
        callback.onLost(wifi)
        // Losing the default with no other network to take its place reports an empty name and
        // index -1.
        assertEquals("#-1", ShadowNativeBridge.defaultInterface())
        callback.onAvailable(wifi)
        assertEquals("lo#${lo.index}", ShadowNativeBridge.defaultInterface())

        // Closing unregisters the single callback and clears the shared
        // DefaultNetworkMonitor.INSTANCE. A later start then registers exactly one callback again.
        service.closeDefaultInterfaceMonitor()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertNull(DefaultNetworkMonitor.INSTANCE.defaultNetwork)
        service.startDefaultInterfaceMonitor()
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
    }

    @Test
    fun aVpnNetworkIsNeverTheSeed() {
        shadowOf(cm).clearAllNetworks()
        val vpn = network(301, "lo", TRANSPORT_VPN)
        // The active network carries only the VPN transport. The monitor does not take it as its
        // first default and starts with none.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(vpn))
        service.startDefaultInterfaceMonitor()
        assertNull(DefaultNetworkMonitor.INSTANCE.defaultNetwork)
    }

    @Test
    fun writeDebugMessageGoesToTheLogAndTheLogFile() {
        // Unlike the other tests, this one starts the service through Engine, so the core is
        // running and has a log file.
        val engine = Engine()
        val running = engine.startService()
        try {
            // Waits until the service reports connected before writing the message.
            Engine.await { SingboxVpnService.isCurrentlyConnected }
            running.get().writeDebugMessage("hello core")
            // The message goes to the Android log under the tag sing-box.
            assertTrue(ShadowLog.getLogsForTag("sing-box").any { it.msg == "hello core" })
            // The log file path is fetched through the plugin's getLogFilePath call, and the
            // message must be the file's last line.
            val log = File(engine.call("getLogFilePath").value as String)
            assertEquals("hello core", log.readLines().last())
        } finally {
            // Destroyed in finally, so a failed assertion still stops the running service.
            running.destroy()
        }
    }

    @Test
    fun fixedAnswers() {
        // systemProxyStatus is a fixed JSON answer in which both flags are false.
        assertEquals("""{"Available":false,"Enabled":false}""", service.systemProxyStatus)
        assertFalse(service.includeAllNetworks())
        assertFalse(service.underNetworkExtension())
        assertTrue(service.usePlatformAutoDetectControl())
        // The answer depends on the API level: false at 35, true once SDK_INT is 28.
        assertFalse(service.useProcFS())
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        assertTrue(service.useProcFS())
        // These four calls must return without throwing. The final check shows that serviceReload
        // does not make the service stop itself.
        service.clearDNSCache()
        service.setSystemProxyEnabled(true)
        service.sendNotification("{}")
        service.serviceReload()
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
