package com.renridor.flutter_singbox

import android.app.Application
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment

/** The engine's side of the channels, as the tests drive it. */
class Engine(val app: Application = RuntimeEnvironment.getApplication()) {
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
        statusHandler().onListen(null, EventChannel.EventSinkImpl(object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
            override fun endOfStream() {}
        }))
    }

    fun statusHandler() = messenger.getMessageHandler(STATUS) as EventChannel.StreamHandler

    companion object {
        const val METHODS = "flutter_singbox/methods"
        const val STATUS = "flutter_singbox/status"
    }
}
