/*
 * Runs MyModule outside an app the way the Expo host would: it fills Robolectric's codec list,
 * gives the module an app context whose event listener prints, then builds the definition and
 * calls its functions by name, printing each result. The codecs are registered first so that
 * getDeviceDetails has decoders to report, and the value and media types can be set through system
 * properties.
 */
package expo.modules.mymodule

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The device's part: Robolectric's codec list starts empty. */
fun addDeviceCodecs() {
  // Builds one codec entry and adds it to Robolectric's codec list. Only video formats get the AVC
  // High profile at level 4.1 and a flexible YUV color format, so audio entries carry no profile
  // levels.
  fun codec(name: String, format: MediaFormat, encoder: Boolean, hardware: Boolean) {
    val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(encoder)
    // The key is always present here, because both createVideoFormat and createAudioFormat fill in
    // the MIME type.
    if (format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")) {
      caps.setProfileLevels(arrayOf(CodecProfileLevel().apply {
        profile = CodecProfileLevel.AVCProfileHigh
        level = CodecProfileLevel.AVCLevel41
      }))
      caps.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
    }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
      .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware).setCapabilities(caps.build()).build())
  }
  // The decoder and the encoder share one 1920x1080 format.
  val avc = MediaFormat.createVideoFormat("video/avc", 1920, 1080)
  codec("c2.example.avc.decoder", avc, false, true)
  codec("c2.example.avc.encoder", avc, true, true)
  codec("c2.example.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), false, false)
}

/** The start: does the Expo host's part for MyModule and prints what each job gives (see README). */
@RunWith(RobolectricTestRunner::class)
class MyModuleExample {
  @Test
  fun run() {
    addDeviceCodecs()
    val module = MyModule()
    // Events the module sends, such as the onChange from setValueAsync, are printed as they
    // arrive.
    module.appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body ->
      println("event $name: $body")
    }
    val definition = module.definition()
    println("name: ${definition.name}")
    println("PI: ${definition.constants["PI"]}")
    println("events: ${definition.events}")
    println("hello: ${definition.call("hello")}")
    definition.call("setValueAsync", System.getProperty("value", "hi"))
    // Running with -DmediaTypes=a,b asks about other types.
    val mediaTypes = System.getProperty("mediaTypes", "video/avc,audio/mp4a-latm").split(",")
    println("getDeviceDetails: ${definition.call("getDeviceDetails", mediaTypes)}")
  }
}
