/*
 * Drives SingboxVpnService through its lifecycle by way of the Engine harness. It covers starting
 * with a config, status events, notification text, tun settings, stopping, revocation, core errors
 * and a stop that races a start. Each test gets a fresh Engine whose listened events collect the
 * plugin's messages in order. Engine.await waits until a condition holds, and Engine.statuses
 * picks out the status names. ShadowNativeBridge reports whether native resources and callbacks
 * are still held. tearDown destroys any started service and then detaches the plugin from the
 * binding it was attached with.
 */
package com.renridor.flutter_singbox

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.ShadowNativeBridge
import stubs.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class SingboxVpnServiceTest {
    private val engine = Engine()
    /**
     * Holds the events the plugin sends during the test, in order. The status checks read it
     * through Engine.statuses.
     */
    private val events = engine.listen()
    /**
     * Kept so tearDown destroys whatever service the test started, including one built directly
     * with Robolectric.
     */
    private var service: ServiceController<SingboxVpnService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        engine.plugin.onDetachedFromEngine(engine.binding)
    }

    private fun start(config: String = Engine.CONFIG) = engine.startService(config).also { service = it }

    /**
     * Reads the text extra of the notification the service last posted in the foreground.
     */
    private fun notificationText(svc: SingboxVpnService) =
        shadowOf(svc).lastForegroundNotification.extras.getString("android.text")

    /**
     * The channel id is anbo_vpn. The asserts show its name is the brand name followed by " VPN".
     */
    private fun channelName() = AppContextHolder.notificationManager.getNotificationChannel("anbo_vpn").name

    private val connectivity get() = engine.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun startBringsTheTunnelUpAndReportsOncePerSecond() {
        val svc = start().get()
        assertEquals("正在连接", notificationText(svc))
        // Waits for the first duration event, 00:00:01, which the service sends once per second
        // while connected.
        Engine.await { synchronized(events) { events.any { (it as Map<*, *>)["duration"] == "00:00:01" } } }
        val statuses = Engine.statuses(events)
        // The list runs STARTING, then STARTED from the start itself, then STARTED again with the
        // first duration.
        assertEquals(listOf(SingboxStatus.STARTING.name, "STARTED", "STARTED"), statuses.take(3).map { it.toString() })
        assertEquals("已连接", notificationText(svc))
        // While connected, the native side holds its resources and exactly one network callback is
        // registered.
        assertTrue(ShadowNativeBridge.holdsResources())
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)

        val tun = ShadowVpnServiceBuilder.lastEstablished()
        // With no brand meta-data, the session and channel use Nimbus.
        assertEquals("Nimbus", tun.session)
        assertEquals(1500, tun.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:0:0:0:0:0:0:1/126"), tun.addresses)
        assertEquals(listOf("172.19.0.1"), tun.dnsServers)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes)
        assertEquals(listOf("10.0.0.0/8"), tun.excludedRoutes)
        assertEquals("Nimbus VPN", channelName())
    }

    @Test
    fun startWithoutConfigStopsTheService() {
        // Built with an intent that has no "config" extra and driven by hand, so onStartCommand
        // sees no config.
        val controller = Robolectric.buildService(SingboxVpnService::class.java, Intent()).create()
        service = controller
        // The service returns START_NOT_STICKY, stops itself and sends no event at all.
        assertEquals(android.app.Service.START_NOT_STICKY, controller.get().onStartCommand(Intent(), 0, 1))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(events.isEmpty())
    }

    @Test
    fun aCoreErrorReleasesTheNativeSideAndStopsWithItsText() {
        // This config makes the core fail during start, which the service must turn into a STOPPED
        // event.
        start("""{"inbounds":[{"type":"mixed","tag":"in"}]}""")
        Engine.await { Engine.statuses(events).contains("STOPPED") }
        val stopped = events.last() as Map<*, *>
        // The core's error text comes with the STOPPED event, prefixed by the name of the failing
        // step.
        assertEquals("singbox startOrReloadService failed: create inbound/mixed[in]: unknown inbound type", stopped["message"])
        // After a failed start, native resources, the registered callbacks and the network
        // callback are all released, and the service is not connected.
        assertFalse(ShadowNativeBridge.holdsResources())
        assertNull(ShadowNativeBridge.callbacks())
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertFalse(SingboxVpnService.isCurrentlyConnected)
    }

    @Test
    fun aStartWhileStartingOrStartedIsIgnored() {
        val svc = start().get()
        // A second start arrives while the first is STARTING, and a third after STARTED. Neither
        // may add a status, so only STARTING and STARTED appear.
        svc.onStartCommand(Intent().putExtra("config", "{}"), 0, 2)
        Engine.await { Engine.statuses(events).contains("STARTED") }
        svc.onStartCommand(Intent().putExtra("config", "{}"), 0, 3)
        Engine.await { SingboxVpnService.isCurrentlyConnected }
        assertEquals(listOf("STARTING", "STARTED"), Engine.statuses(events).distinct())
    }

    @Test
    fun stopClosesEverythingAndAnswersEachWaiterOnce() {
        val svc = start().get()
        Engine.await { SingboxVpnService.isCurrentlyConnected }
        val tunnel = ShadowVpnServiceBuilder.lastEstablished().tunnel
        // Two stop calls go through the channel, and both must be answered.
        val first = engine.call("stop")
        val second = engine.call("stop")
        Engine.await { first.done && second.done }
        // The last two statuses are STOPPING then STOPPED.
        assertEquals(listOf("STOPPING", "STOPPED"), Engine.statuses(events).takeLast(2))
        assertFalse(ShadowNativeBridge.holdsResources())
        assertNull(ShadowNativeBridge.callbacks())
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // The stop closes the tunnel's descriptor.
        assertFalse(tunnel.fileDescriptor.valid())
        // The ten-second timeout finds no waiter left: Answer fails if one is answered twice.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
    }

    @Test
    fun aStopWhileStartingCleansUpOnlyOnceTheStartHasRun() {
        // The native bridge waits on this latch inside the core's start, which keeps the start
        // open until the test counts it down.
        ShadowNativeBridge.serviceStartGate = java.util.concurrent.CountDownLatch(1)
        start()
        // The stop arrives while the start is still held open.
        val stop = engine.call("stop")
        // The core is held in its last start step long enough for a cleanup beside it to run.
        Thread.sleep(200)
        // Releases the held start, then clears the gate so later starts in this JVM are not held.
        ShadowNativeBridge.serviceStartGate.countDown()
        ShadowNativeBridge.serviceStartGate = null
        Engine.await { stop.done }
        // Past a ticker's first second: no STARTED may follow the stop.
        Thread.sleep(1200)
        Engine.await { true }
        // Only STARTING, STOPPING and STOPPED appear: the held start must not report STARTED once
        // the stop has run.
        assertEquals(listOf("STARTING", "STOPPING", "STOPPED"), Engine.statuses(events))
        assertFalse(ShadowNativeBridge.holdsResources())
        assertFalse(SingboxVpnService.isCurrentlyConnected)
    }

    @Test
    fun theCoreAndTheSystemCanStopTheTunnel() {
        val svc = start().get()
        Engine.await { SingboxVpnService.isCurrentlyConnected }
        // serviceStop is the core's own request to stop. It goes through STOPPING and ends at
        // STOPPED.
        svc.serviceStop()
        Engine.await { Engine.statuses(events).last() == "STOPPED" }

        // The same service instance can be started again after it has stopped.
        svc.onStartCommand(Intent().putExtra("config", Engine.CONFIG), 0, 2)
        Engine.await { SingboxVpnService.isCurrentlyConnected }
        // onRevoke is called on a separate thread. The wait requires both that the call returned
        // and that the status reached STOPPED.
        val revoke = Thread { svc.onRevoke() }.apply { start() }
        Engine.await { !revoke.isAlive && Engine.statuses(events).last() == "STOPPED" }
        // The core's stop and the revoke each passed through STOPPING once.
        assertEquals(2, Engine.statuses(events).count { it == "STOPPING" })
    }

    @Test
    fun brandNameComesFromTheAppsMetaData() {
        val pm = shadowOf(engine.app.packageManager)
        // Puts META_BRAND_NAME into the app's meta-data before the start that reads it.
        pm.getInternalMutablePackageInfo(engine.app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString(SingboxVpnService.META_BRAND_NAME, "Acme") }
        start()
        Engine.await { SingboxVpnService.isCurrentlyConnected }
        // The brand replaces Nimbus in both the session name and the channel name.
        assertEquals("Acme", ShadowVpnServiceBuilder.lastEstablished().session)
        assertEquals("Acme VPN", channelName())
    }
}
