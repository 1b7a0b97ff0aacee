/*
 * Checks the small helpers one at a time: JSON array strings from DtoKt, the thread on which
 * SingboxStatusBus calls its listener, what each CallbackAdapter kind does with its argument, and
 * the PlatformApi wrappers. The bus listener is cleared after each test so it cannot see statuses
 * from later ones.
 */
package com.renridor.flutter_singbox

import android.app.job.JobInfo
import android.content.ComponentName
import android.graphics.Paint
import android.os.Looper
import android.view.AttachedSurfaceControl
import android.view.SurfaceControl
import a6.d_2
import f6.e_2
import io.flutter.plugin.common.EventChannel
import j7.c_2
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import z5.l0_2

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * The named argument relies on defaults for the fields left out.
     */
    private val payload = SingboxStatusPayload(SingboxStatus.STARTED, duration = "00:00:03")

    @After
    fun clearListener() = SingboxStatusBus.INSTANCE.setListener(null)

    @Test
    fun dtoListsBecomeJsonArraysInOrder() {
        // Order is kept, not sorted, and an empty list gives "[]".
        assertEquals("""["b","a"]""", DtoKt.stringListToJsonString(listOf("b", "a")))
        assertEquals("[]", DtoKt.stringListToJsonString(emptyList()))
        val dtos = listOf("wlan0", "rmnet0").mapIndexed { i, name ->
            NetworkInterfaceDto(i, 1500, name, listOf("10.0.0.$i/24"), 0, i, emptyList(), false)
        }
        val array = JSONArray(DtoKt.toJsonArrayString(dtos))
        assertEquals(listOf("wlan0", "rmnet0"), (0 until array.length()).map { array.getJSONObject(it).getString("name") })
        assertEquals("[]", DtoKt.toJsonArrayString(emptyList()))
    }

    @Test
    fun busDispatchRunsOnTheCallersThreadAndNotifyOnTheMainThread() {
        val seen = mutableListOf<Pair<Thread, SingboxStatusPayload>>()
        // Dispatching with no listener set must neither throw nor be recorded.
        SingboxStatusBus.dispatch(payload)
        SingboxStatusBus.INSTANCE.setListener { seen.add(Thread.currentThread() to it); Unit }
        // dispatch calls the listener at once on the worker; notify posts it, so the main-thread
        // entry appears only after idling.
        val worker = Thread { SingboxStatusBus.dispatch(payload); SingboxStatusBus.INSTANCE.notify(payload) }
        worker.apply { start(); join() }
        assertEquals(listOf(worker to payload), seen)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(worker to payload, Looper.getMainLooper().thread to payload), seen)
    }

    @Test
    fun callbackAdapterKinds() {
        val events = mutableListOf<Any?>()
        // Kind 0 sends the payload to the sink as StatusEmitter's map.
        CallbackAdapter(0, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        }).invoke(payload)
        assertEquals("STARTED", (events.single() as Map<*, *>)["status"])

        val service = Robolectric.buildService(SingboxVpnService::class.java).create()
        // Kind 1 stops the service itself when told STOPPED.
        CallbackAdapter(1, service.get()).invoke(SingboxStatusPayload(SingboxStatus.STOPPED))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()

        // A collection that contains itself: kind 2 renders that element as "(this Collection)"
        // and anything else by its string form, so 7 gives "7".
        val collection = object : kotlin.collections.AbstractCollection<Any?>() {
            override val size = 1
            override fun iterator() = listOf<Any?>(this).iterator()
        }
        assertEquals("(this Collection)", CallbackAdapter(2, collection).invoke(collection))
        assertEquals("7", CallbackAdapter(2, collection).invoke(7))
        assertEquals("[(this Collection)]", collection.toString())

        var completed = false
        val completion = object : c_2 { override fun e(value: Any?) { completed = value == null } }
        // The completion constructor ignores its argument, calls e with null and returns Unit.
        assertSame(Unit, CallbackAdapter(completion, null).invoke("ignored"))
        assertTrue(completed)

        var wrapped: Any? = null
        // Kind 4 unwraps e_2.j and hands it on wrapped in an l0_2.
        CallbackAdapter(4, { it: Any? -> wrapped = (it as l0_2).value }).invoke(e_2("value"))
        assertEquals("value", wrapped)

        // An unlisted kind such as 9 returns a() and ignores the argument.
        assertEquals(42, CallbackAdapter(9, object : d_2 { override fun a() = 42 }).invoke(null))
    }

    @Test
    fun platformApiCallsThePlatform() {
        val builder = JobInfo.Builder(1, ComponentName("p", "c"))
        // Passes when setExpedited marks the builder, which the built JobInfo then reports.
        PlatformApi.setExpedited(builder)
        assertTrue(builder.build().isExpedited)

        val applied = mutableListOf<SurfaceControl.Transaction>()
        val surface = object : AttachedSurfaceControl {
            override fun buildReparentTransaction(child: SurfaceControl) = null
            override fun applyTransactionOnDraw(t: SurfaceControl.Transaction) = applied.add(t)
        }
        val transaction = SurfaceControl.Transaction()
        // The given transaction is forwarded once to the surface.
        PlatformApi.applyTransactionOnDraw(surface, transaction)
        assertEquals(listOf(transaction), applied)

        // Robolectric shapes text for real only in its native graphics mode, which has no Arm
        // library: here the run comes back empty, and getFirstFont wants a glyph.
        val glyphs = PlatformApi.shapeSpace(Paint())
        assertEquals(0, glyphs.glyphCount())
        assertThrows(IllegalArgumentException::class.java) { PlatformApi.getFirstFont(glyphs) }
    }
}
