package com.renridor.flutter_singbox

import android.app.Application
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** The engine's side of the channels, as the tests drive it. */
class Engine(val app: Application = RuntimeEnvironment.getApplication()) {
    init {
        // Robolectric keeps the consent answer across tests: each engine starts with consent given.
        ShadowVpnService.setPrepareResult(null)
    }

    val messenger = BinaryMessenger()
    val binding = FlutterPluginBinding(app, messenger)
    val plugin = FlutterSingboxPlugin().also { it.onAttachedToEngine(binding) }

    /** What a call was answered: a value, an error code or "notImplemented"; null while unanswered. */
    class Answer : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var error: String? = null
        override fun success(result: Any?) { check(!done) { "answered twice" }; done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { check(!done); done = true; error = errorCode }
        override fun notImplemented() { check(!done); done = true; error = "notImplemented" }
    }

    fun call(method: String, args: Any? = null): Answer = Answer().also {
        (messenger.getMessageHandler(METHODS) as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args), it)
    }

    /** Listens on the status channel; the returned list collects each event. */
    fun listen(): MutableList<Any?> = java.util.Collections.synchronizedList(mutableListOf<Any?>()).also { events ->
        statusHandler().onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
            override fun endOfStream() {}
        })
    }

    fun statusHandler() = messenger.getMessageHandler(STATUS) as EventChannel.StreamHandler

    /** Asks for a start and, as Android would, creates the service that it started. */
    fun startService(config: String = CONFIG): ServiceController<SingboxVpnService> {
        call("start", mapOf("config" to config))
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(SingboxVpnService::class.java, intent).create().startCommand(0, 1)
    }

    companion object {
        val CONFIG = """{"inbounds":[{"type":"tun","tag":"tun-in","address":["172.19.0.1/30","fdfe::1/126"],
            "mtu":1500,"auto_route":true,"route_exclude_address":["10.0.0.0/8"]}],
            "outbounds":[{"type":"direct","tag":"direct"}]}"""

        /** Runs the main thread's work until the condition holds or the time is up. */
        fun await(millis: Long = 5000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + millis
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idle()
            check(condition()) { "timed out" }
        }

        fun statuses(events: List<Any?>) = synchronized(events) { events.map { (it as Map<*, *>)["status"] } }

        const val METHODS = "flutter_singbox/methods"
        const val STATUS = "flutter_singbox/status"
    }
}
