/*
 * Exercises the plugin only through its two channels, with Engine playing the Flutter side and
 * Robolectric shadows providing consent, activities and services. Each test gets a new Engine,
 * whose construction resets consent to given, and the plugin is detached after each test. The
 * tests pin down the consent flow and its request code, argument checks on start, the start,
 * connect and stop cycle, and the status stream's threading.
 */
package com.renridor.flutter_singbox

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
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
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowNativeBridge
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlutterSingboxPluginTest {
    private val engine = Engine()
    /**
     * Set as the prepare result, any intent makes the plugin treat consent as missing.
     */
    private val consent = Intent("android.net.vpn.CONSENT")

    @After
    fun detach() = engine.plugin.onDetachedFromEngine(engine.binding)

    /**
     * requestPermission needs an attached Activity to show consent on.
     */
    private fun attachActivity(): Pair<Activity, ActivityPluginBinding> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binding = ActivityPluginBinding(activity)
        engine.plugin.onAttachedToActivity(binding)
        return activity to binding
    }

    @Test
    fun checkPermissionFollowsPrepare() {
        assertEquals(true, engine.call("checkPermission").value)
        ShadowVpnService.setPrepareResult(consent)
        assertEquals(false, engine.call("checkPermission").value)
    }

    @Test
    fun requestPermissionWhenAlreadyPreparedOrWithoutActivity() {
        // With consent already given it answers true at once, even without an Activity; only a
        // missing consent needs one.
        assertEquals(true, engine.call("requestPermission").value)
        ShadowVpnService.setPrepareResult(consent)
        assertEquals("NO_ACTIVITY", engine.call("requestPermission").error)
    }

    @Test
    fun requestPermissionIsAnsweredByTheConsentResult() {
        ShadowVpnService.setPrepareResult(consent)
        val (activity, binding) = attachActivity()
        val granted = engine.call("requestPermission")
        val started = shadowOf(activity).nextStartedActivityForResult
        // The plugin starts consent with request code 4132; results with other codes are not
        // consumed and leave the call pending.
        assertEquals(4132, started.requestCode)
        assertFalse(binding.onActivityResult(1, Activity.RESULT_OK, null))
        assertFalse(granted.done)
        assertTrue(binding.onActivityResult(4132, Activity.RESULT_OK, null))
        assertEquals(true, granted.value)

        val refused = engine.call("requestPermission")
        // A cancelled consent answers false rather than failing.
        binding.onActivityResult(4132, Activity.RESULT_CANCELED, null)
        assertEquals(false, refused.value)
    }

    @Test
    fun resultListenerMovesWithTheActivityOnConfigChange() {
        ShadowVpnService.setPrepareResult(consent)
        val (_, old) = attachActivity()
        // After a config change only the new binding's result consumes 4132; once fully detached,
        // no binding does.
        engine.plugin.onDetachedFromActivityForConfigChanges()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fresh = ActivityPluginBinding(activity)
        engine.plugin.onReattachedToActivityForConfigChanges(fresh)
        val answer = engine.call("requestPermission")
        assertFalse(old.onActivityResult(4132, Activity.RESULT_OK, null))
        assertTrue(fresh.onActivityResult(4132, Activity.RESULT_OK, null))
        assertEquals(true, answer.value)
        engine.plugin.onDetachedFromActivity()
        assertFalse(fresh.onActivityResult(4132, Activity.RESULT_OK, null))
    }

    @Test
    fun startRejectsMissingOrBlankConfig() {
        assertEquals("INVALID_ARGUMENT", engine.call("start").error)
        // A whitespace-only config is rejected like a missing one, and neither starts a service.
        assertEquals("INVALID_ARGUMENT", engine.call("start", mapOf("config" to "  ")).error)
        assertNull(shadowOf(engine.app).nextStartedService)
    }

    @Test
    fun startSendsTheConfigToTheForegroundService() {
        // start answers null at once, before the service runs; the config reaches the service
        // unchanged as the intent's "config" extra.
        val answer = engine.call("start", mapOf("config" to "{}"))
        assertTrue(answer.done)
        assertNull(answer.value)
        val intent = shadowOf(engine.app).nextStartedService
        assertEquals(SingboxVpnService::class.java.name, intent.component!!.className)
        assertEquals("{}", intent.getStringExtra("config"))
    }

    @Test
    fun stopWithoutServiceIsAnsweredAtOnce() {
        assertTrue(engine.call("stop").done)
    }

    @Test
    fun aRunningTunnelReportsConnectedLogsAndStops() {
        val service = engine.startService()
        // Polled with a 5 second cap, after which await fails.
        Engine.await { engine.call("isConnected").value == true }
        val log = File(engine.call("getLogFilePath").value as String)
        assertEquals(File(engine.app.filesDir, "logs/sing-box.log"), log)
        val lines = log.readLines()
        // Only the prefix is fixed because the line ends with the tun descriptor number; the lines
        // after it must match exactly.
        assertTrue(lines[0], lines[0].startsWith("INFO inbound/tun[tun-in]: started at tun fd "))
        assertEquals(listOf("INFO outbound/direct[direct]: ready", "INFO sing-box started"), lines.drop(1))

        val stop = engine.call("stop")
        // Awaited rather than checked at once, since a running service may answer stop later.
        Engine.await { stop.done }
        assertEquals(false, engine.call("isConnected").value)
        service.destroy()
    }

    @Test
    fun coreVersionAndUnknownMethods() {
        assertEquals(ShadowNativeBridge.VERSION, engine.call("getCoreVersion").value)
        // A method name the plugin does not know is answered notImplemented.
        assertEquals("notImplemented", engine.call("connect").error)
    }

    @Test
    fun geoRulesDirectoryIsCreatedUnderFiles() {
        val answer = engine.call("getGeoRulesDirectory")
        val dir = File(engine.app.filesDir, "geo-rules")
        assertEquals(dir.absolutePath, answer.value)
        // The call creates the directory, not just its path.
        assertTrue(dir.isDirectory)
    }

    @Test
    fun detachingClearsBothChannels() {
        engine.plugin.onDetachedFromEngine(engine.binding)
        assertNull(engine.messenger.getMessageHandler(Engine.METHODS))
        assertNull(engine.messenger.getMessageHandler(Engine.STATUS))
    }

    @Test
    fun statusStreamDeliversMapsOnTheMainThreadToTheLatestListener() {
        val replaced = engine.listen()
        val events = mutableListOf<Pair<Thread, Any?>>()
        // A second onListen replaces the first sink, which must receive nothing.
        engine.statusHandler().onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(Thread.currentThread() to event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        val payload = SingboxStatusPayload(SingboxStatus.STARTED, "m", "00:00:05", 7, 9)
        // notify from a worker thread still reaches the sink only on the main thread, once its
        // looper is idled.
        Thread { SingboxStatusBus.INSTANCE.notify(payload) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        val map = mapOf("status" to "STARTED", "message" to "m", "duration" to "00:00:05",
            "uploadSpeed" to 7L, "downloadSpeed" to 9L)
        assertEquals(listOf(Looper.getMainLooper().thread to map), events)
        assertTrue(replaced.isEmpty())

        // After onCancel, a notify reaches no sink.
        engine.statusHandler().onCancel(null)
        SingboxStatusBus.INSTANCE.notify(payload)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.size)
    }
}
