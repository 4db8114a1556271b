/*
 * Checks MyModule's definition under Robolectric. Each call builds a fresh module whose listener
 * records events, then calls its functions by name and inspects the returned maps. Device state is
 * set through Robolectric shadows (codecs, memory, UI mode, package features, display HDR) before
 * getDeviceDetails runs.
 */
package expo.modules.mymodule

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.Display
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class MyModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit makes a new instance for each test, so this list starts empty every time and holds only
   * that test's events, in the order they were sent.
   */
  private val events = mutableListOf<Pair<String, Any?>>()

  private fun definition(context: Context? = app) =
    MyModule().apply { appContext = AppContext(context) { name, body -> events.add(name to body) } }.definition()

  /**
   * The media types go in as one list argument, because the stub's AsyncFunction hands only the
   * first argument to the body.
   */
  private fun details(vararg types: String) = definition().call("getDeviceDetails", types.toList()) as Map<String, Any?>

  @Test
  fun definitionDeclaresNameConstantAndEvent() {
    val definition = definition()
    assertEquals(listOf("MyModule", Math.PI, listOf("onChange")), listOf(definition.name, definition.constants["PI"], definition.events))
  }

  @Test
  fun helloGreetsSam() = assertEquals("Hello Sam! \uD83D\uDC4B", definition().call("hello"))

  @Test
  fun setValueAsyncSendsOnChangeWithTheValue() {
    definition().call("setValueAsync", "x")
    assertEquals(listOf("onChange" to mapOf("value" to "x")), events)
  }

  @Test
  fun getDeviceDetailsReportsBuildMemoryScreenAndDecoders() {
    // Robolectric's codec list starts empty, so without this call codec_details would find no
    // decoders.
    addDeviceCodecs()
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096 })
    val details = details("video/avc", "audio/mp4a-latm", "video/none")
    assertEquals(listOf(Build.MODEL, 4096L), listOf(details["model"], details["totalRamBytes"]))
    assertEquals(app.resources.displayMetrics.widthPixels, (details["screen"] as Map<String, Any?>)["widthPx"])
    val codecs = details["codec_details"] as Map<String, List<Map<String, Any?>>>
    // The call to single() also shows that encoders are left out: an AVC encoder is registered
    // too, yet only the decoder is listed.
    val avc = codecs.getValue("video/avc").single()
    assertEquals("c2.example.avc.decoder", avc["name"])
    // The values 8 and 4096 are those of AVCProfileHigh and AVCLevel41, which addDeviceCodecs
    // sets.
    assertEquals(listOf(mapOf("profile" to 8, "level" to 4096)), avc["profiles"])
    assertEquals(mapOf("min" to 1, "max" to 1920), avc["widthRange"])
    assertEquals(true, avc["isHardwareAccelerated"])
    val aac = codecs.getValue("audio/mp4a-latm").single()
    // The audio decoder is expected to give zeroed width, height and bitrate ranges.
    assertEquals(List(3) { mapOf("min" to 0, "max" to 0) }, listOf(aac["widthRange"], aac["heightRange"], aac["bitrateRange"]))
    // A type with no registered decoder still gets a key, holding an empty list.
    assertEquals(emptyList<Any>(), codecs["video/none"])
  }

  @Test
  fun isTvTakesAnyOneOfThreeSignals() {
    val features = shadowOf(app.packageManager)
    val uiMode = shadowOf(app.getSystemService(UiModeManager::class.java))
    assertEquals(false, details()["isTv"])
    listOf<(Boolean) -> Unit>(
      { uiMode.setCurrentModeType(if (it) Configuration.UI_MODE_TYPE_TELEVISION else Configuration.UI_MODE_TYPE_NORMAL) },
      { features.setSystemFeature(PackageManager.FEATURE_LEANBACK, it) },
      { features.setSystemFeature(PackageManager.FEATURE_TELEVISION, it) }
    ).forEach { signal ->
      signal(true)
      assertEquals(true, details()["isTv"])
      // Turning each signal back off before the next one keeps the checks independent; otherwise a
      // later signal could pass only because an earlier one was still on.
      signal(false)
    }
  }

  @Test
  fun hdrKeysOnlyWhenTheDisplayHasHdrCapabilities() {
    val hdr = { details: Map<String, Any?> -> listOf(details["hdr"], (details["screen"] as Map<String, Any?>)["hdr"]) }
    // Without HDR capabilities both the top-level and the screen hdr keys are absent, so both
    // lookups give null.
    assertEquals(listOf(null, null), hdr(details()))
    shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, 2)
    // Only the maximum luminance and the type list are expected back; the average and minimum
    // luminance are not reported.
    val expected = mapOf("supportedHdrTypes" to listOf(2), "maxLuminance" to 1000f)
    assertEquals(listOf(expected, expected), hdr(details()))
  }

  @Test
  fun emptyRequestGivesEmptyCodecDetails() = assertEquals(emptyMap<String, Any?>(), details()["codec_details"])

  @Test
  fun getDeviceDetailsRejectsWithoutReactContext() {
    // With a null context the module's exception reaches the test unchanged, because the stub's
    // call does not catch it.
    val error = assertThrows(IllegalStateException::class.java) { definition(null).call("getDeviceDetails", listOf<String>()) }
    assertEquals("No React context", error.message)
  }
}
