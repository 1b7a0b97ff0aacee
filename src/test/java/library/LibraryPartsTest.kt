/*
 * Checks several small library classes on their own under Robolectric: the transport backend
 * cache, an action that removes a posted callback, the coroutine exception handler that looks for
 * the platform pre-handler, the connectivity event stream and trace-name truncation. Each test
 * builds its objects directly on the Robolectric application and main looper. It idles the looper
 * wherever posted work has to run before an assertion. One test lowers SDK_INT to 27, so
 * restoreSdk sets it back to 35 after every test.
 */
package library

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Trace
import backends.BackendCache
import com.google.android.datatransport.cct.CctBackendFactory
import connectivity.ConnectivityHelper
import crash.CrashHost
import crash.RemoveCallbackAction
import crash.UncaughtPreHandler
import factories.BackendConfig
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.ConnectivityStreamHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrace
import org.robolectric.util.ReflectionHelpers
import tracing.Tracing

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the main looper, which tests idle to run work posted to it.
     */
    private val main = shadowOf(Looper.getMainLooper())

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    @Test
    fun backendCacheCreatesTheRegisteredBackendOnce() {
        // The two lambdas give the backend config wall-clock time and monotonic time.
        val cache = BackendCache(app, BackendConfig(app, { System.currentTimeMillis() }, { System.nanoTime() }))
        val cct = cache.getBackend("cct")
        // The name cct yields a backend whose class is in the package of CctBackendFactory.
        assertTrue(cct.javaClass.name.startsWith(CctBackendFactory::class.java.`package`!!.name))
        // A second lookup returns the same instance rather than creating a new one.
        assertSame(cct, cache.getBackend("cct"))
        // An unknown name returns null and leaves no entry in backends, so failures are not
        // cached.
        assertNull(cache.getBackend("nope"))
        assertFalse(cache.backends.containsKey("nope"))
    }

    @Test
    fun removeCallbackActionCancelsThePostedAction() {
        val host = CrashHost(Handler(Looper.getMainLooper()))
        var ran = 0
        val action = Runnable { ran++ }
        // Invoking this action removes the given runnable from the host's handler.
        val remove = RemoveCallbackAction(host, action)
        // The action is only posted here. It does not run until the main looper is idled further
        // down.
        host.handler.post(action)
        // It returns Unit for any argument, and a second call with null must not throw.
        assertSame(Unit, remove.invoke("payload"))
        remove.invoke(null)
        main.idle()
        // The action was removed before the looper ran, so it never ran.
        assertEquals(0, ran)
    }

    @Test
    @OptIn(DelicateCoroutinesApi::class)
    fun uncaughtPreHandlerLooksForThePlatformHookOnlyOnApi26And27() {
        val handler = UncaughtPreHandler()
        // At API 35 the pre-handler lookup is skipped. preHandler still holds the handler itself
        // afterwards, as checked further down.
        handler.dispatchUncaught(RuntimeException("outside"))
        // A coroutine that fails hands its exception to the handler in its context.
        val uncaught = mutableListOf<Throwable>()
        var job: Job? = null
        // Dispatchers.Unconfined runs the coroutine at once on this thread, so it has already
        // failed by the time launch returns.
        val thread = Thread { job = GlobalScope.launch(handler + Dispatchers.Unconfined) { throw RuntimeException("launched") } }
        thread.setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        thread.start()
        thread.join()
        // The failure cancels the job. The thread's own uncaught handler sees nothing, because the
        // handler in the coroutine context took the exception.
        assertTrue(job!!.isCancelled)
        assertEquals(emptyList<Throwable>(), uncaught)
        assertSame(handler, ReflectionHelpers.getField<Any>(handler, "preHandler"))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        // This JVM's Thread has no getUncaughtExceptionPreHandler: looked up once, nothing called.
        handler.dispatchUncaught(RuntimeException("inside"))
        // null records that the lookup has run and found no hook.
        assertNull(ReflectionHelpers.getField<Any>(handler, "preHandler"))
        // key places the handler in the CoroutineExceptionHandler slot of a context, which is how
        // the launch above found it.
        assertSame(kotlinx.coroutines.CoroutineExceptionHandler.Key, handler.key)
    }

    @Test
    fun connectivityStreamSendsTypesOnListenChangeAndBroadcastUntilCancelled() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This messenger only stores handlers by channel name, and the test reaches the stream
        // handler through it.
        val messenger = BinaryMessenger()
        val handler = ConnectivityStreamHandler(app, ConnectivityHelper(cm))
        // Cancelling before any listen must not throw.
        handler.onCancel(null)
        EventChannel(messenger, "connectivity").setStreamHandler(handler)
        val events = mutableListOf<Any?>()
        (messenger.getMessageHandler("connectivity") as EventChannel.StreamHandler).onListen(null,
            object : EventChannel.EventSink {
                override fun success(event: Any?) { events.add(event) }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
                override fun endOfStream() {}
            })
        // Listening registers exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        // onListen does not send the first event itself. The event is posted to the main looper
        // and arrives on idle.
        assertTrue(events.isEmpty())
        main.idle()
        assertEquals(1, events.size)

        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Capabilities with the wifi and vpn transports give ["wifi","vpn"], and losing the
        // network gives ["none"].
        callback.onCapabilitiesChanged(cm.activeNetwork!!, wifi)
        callback.onLost(cm.activeNetwork!!)
        // Both changes are posted as well and arrive only after the looper is idled.
        main.idle()
        assertEquals(listOf(listOf("wifi", "vpn"), listOf("none")), events.drop(1))

        // The legacy CONNECTIVITY_ACTION broadcast sends the current types at once, without
        // idling, and they equal the first event.
        handler.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(events[0], events.last())
        // A second cancel must not throw, and after cancelling no network callback remains.
        handler.onCancel(null)
        handler.onCancel(null)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun traceNamesAreCutAt124() {
        // A 123-character name is below the limit and comes back as the same instance.
        val under = "a".repeat(123)
        assertSame(under, Tracing.truncate(under))
        // A 124-character name comes back with "..." added after all 124 characters.
        assertEquals("b".repeat(124) + "...", Tracing.truncate("b".repeat(124)))
        // beginTrace applies the same cut, so a 200-character name opens a section of its first
        // 124 characters plus "...".
        Tracing.beginTrace("c".repeat(200))
        assertEquals("c".repeat(124) + "...", ShadowTrace.getCurrentSections().peekLast())
        // Closes the section opened above, leaving the trace stack as it was.
        Trace.endSection()
    }
}
