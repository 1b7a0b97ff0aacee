package com.renridor.flutter_singbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlutterSingboxPluginTest {
    private val engine = Engine()

    @Test
    fun geoRulesDirectoryIsCreatedUnderFiles() {
        val answer = engine.call("getGeoRulesDirectory")
        val dir = File(engine.app.filesDir, "geo-rules")
        assertEquals(dir.absolutePath, answer.value)
        assertTrue(dir.isDirectory)
    }
}
