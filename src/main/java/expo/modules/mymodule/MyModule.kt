/*
 * Exposes an Expo native module to JavaScript that reports facts about the Android device: build
 * identifiers, total RAM, whether it is a TV, screen metrics and, for each requested MIME type,
 * the decoders that handle it. The async getDeviceDetails call passes the React context to the
 * private helpers isTv, totalRamBytes and screenMetrics, then walks the platform codec list and
 * returns one nested map. The memory and display probes catch their own exceptions, so a failed
 * probe leaves its key null or absent and the call still completes. setValueAsync only echoes its
 * argument back through the onChange event.
 */
package expo.modules.mymodule

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.os.Build
import android.view.WindowManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MyModule : Module() {

  /**
   * Returns true if any one of three signals points to a TV: the current UI mode is television, or
   * the package manager reports the leanback feature or the television feature.
   */
  private fun isTv(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as android.app.UiModeManager
    val pm = context.packageManager
    return (uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
  }

  private fun totalRamBytes(context: Context): Long? {
    // Any exception from the memory query yields null, so totalRamBytes is reported as null and
    // the call does not fail.
    return try {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val mi = ActivityManager.MemoryInfo()
      am.getMemoryInfo(mi)
      mi.totalMem
    } catch (_: Exception) { null }
  }

  /**
   * The width, height and density entries are always present; refreshRateHz and hdr are added only
   * when their lookups succeed.
   */
  private fun screenMetrics(context: Context): Map<String, Any?> {
    val dm = context.resources.displayMetrics
    val base = mutableMapOf<String, Any?>(
      "widthPx" to dm.widthPixels,
      "heightPx" to dm.heightPixels,
      "density" to dm.density,
      "densityDpi" to dm.densityDpi
    )
    // Refresh rate best-effort
    try {
      val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      @Suppress("DEPRECATION")
      val refresh = wm.defaultDisplay?.refreshRate ?: (context.getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager).getDisplay(android.view.Display.DEFAULT_DISPLAY)?.refreshRate
      base["refreshRateHz"] = refresh
    } catch (_: Exception) { }

    // HDR best-effort
    try {
      val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      @Suppress("DEPRECATION")
      val caps = wm.defaultDisplay?.hdrCapabilities
      // With no HDR capabilities the hdr key is left out entirely rather than set to null.
      if (caps != null) {
        base["hdr"] = mapOf(
          "supportedHdrTypes" to caps.supportedHdrTypes.toList(),
          "maxLuminance" to caps.desiredMaxLuminance
        )
      }
    } catch (_: Exception) {}
    return base
  }

  override fun definition() = ModuleDefinition {
    Name("MyModule")
    Constant("PI") {
      Math.PI
    }

    Events("onChange")

    Function("hello") {
      "Hello Sam! \uD83D\uDC4B"
    }

    AsyncFunction("setValueAsync") { value: String ->
      sendEvent("onChange", mapOf(
        "value" to value
      ))
    }

    AsyncFunction("getDeviceDetails") { mediaTypes: List<String> ->
      val ctx = appContext.reactContext ?: throw IllegalStateException("No React context")
      // linkedMapOf keeps insertion order, so the keys reach JavaScript in the order listed here.
      val map = linkedMapOf<String, Any?>(
        "brand" to Build.BRAND,
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "hardware" to Build.HARDWARE,
        "board" to Build.BOARD,
        "androidApi" to Build.VERSION.SDK_INT,
        "androidVersion" to Build.VERSION.RELEASE,
        "supportedAbis" to Build.SUPPORTED_ABIS.toList(),
        "totalRamBytes" to totalRamBytes(ctx),
        "isTv" to isTv(ctx),
        "screen" to screenMetrics(ctx)
      )

      val codecDetails = linkedMapOf<String, Any?>()
      val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
      mediaTypes.forEach { mime ->
        val details = mutableListOf<Any?>()
        // Only decoders are kept, matched by exact string equality against each supported type, so
        // "video/avc" does not match "VIDEO/AVC".
        val matching = codecList.codecInfos.filter { !it.isEncoder && it.supportedTypes.contains(mime) }
        matching.forEach { info ->
          val caps = try { info.getCapabilitiesForType(mime) } catch (_: Exception) { null }
          val vCaps = caps?.videoCapabilities
          val profileLevels = mutableListOf<Any?>()
          caps?.profileLevels?.forEach { pl ->
            profileLevels.add(mapOf("profile" to pl.profile, "level" to pl.level))
          }
          // Audio codecs have no videoCapabilities, so their width, height and bitrate ranges all
          // report min 0 and max 0.
          val widthRange = mapOf("min" to (vCaps?.supportedWidths?.lower ?: 0), "max" to (vCaps?.supportedWidths?.upper ?: 0))
          val heightRange = mapOf("min" to (vCaps?.supportedHeights?.lower ?: 0), "max" to (vCaps?.supportedHeights?.upper ?: 0))
          val bitrateRange = mapOf("min" to (vCaps?.bitrateRange?.lower ?: 0), "max" to (vCaps?.bitrateRange?.upper ?: 0))

          val codecEntry = mutableMapOf<String, Any?>(
            "name" to info.name,
            "profiles" to profileLevels,
            "widthRange" to widthRange,
            "heightRange" to heightRange,
            "bitrateRange" to bitrateRange
          )
          // isHardwareAccelerated / isSoftwareOnly need API 29
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            codecEntry["isHardwareAccelerated"] = info.isHardwareAccelerated
            codecEntry["isSoftwareOnly"] = info.isSoftwareOnly
          } else {
            // Below API 29 the keys are still present but null, so callers see the same entry
            // shape on every version.
            codecEntry["isHardwareAccelerated"] = null
            codecEntry["isSoftwareOnly"] = null
          }
          details.add(codecEntry)
        }
        // A MIME type that no decoder supports still gets an entry holding an empty list, and a
        // repeated type overwrites its earlier entry with identical content.
        codecDetails[mime] = details
      }

      // HDR best-effort
      try {
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        val display = wm.defaultDisplay
        if (display != null) {
          // This top-level "hdr" is added only when the display has HDR capabilities. It repeats screen.hdr.
          val hdr = display.hdrCapabilities
          map["hdr"] = mutableMapOf(
            "supportedHdrTypes" to hdr.supportedHdrTypes.toList(),
            "maxLuminance" to hdr.desiredMaxLuminance
          )
        }
      } catch (_: Exception) {}

      // codec_details is added last, after the optional top-level hdr key.
      map["codec_details"] = codecDetails
      map
    }
  }
}
