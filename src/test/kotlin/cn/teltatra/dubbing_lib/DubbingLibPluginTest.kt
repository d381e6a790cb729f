package cn.teltatra.dubbing_lib

import android.view.View
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import example.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class DubbingLibPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var host: FlutterHost

    @Before
    fun attach() {
        host = FlutterHost()
    }

    /** A 44.1 kHz stereo 16-bit WAV of ms milliseconds, every sample equal to value. */
    private fun wav(name: String, ms: Int, value: Short): String {
        val samples = 44100 * ms / 1000 * 2
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        data.putInt(16).putShort(1).putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16)
        data.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { data.putShort(value) }
        return File(tmp.root, name).apply { writeBytes(data.array()) }.path
    }

    private fun call(method: String, args: Map<String, Any?>) =
        host.call("dubbing_lib", method, args).also { r -> host.waitUntil(10_000) { r.text != null } }

    private fun mixinAudio(bgm: String = wav("bgm.wav", 500, 1000), vararg drop: String): FlutterHost.Reply {
        val args = mapOf(
            "audioPaths" to listOf(wav("rec.wav", 100, 3000)), "bgmPath" to bgm,
            "durationList" to listOf(100), "endTimeList" to listOf(300),
            "decodeDirPath" to File(tmp.root, "decode").path, "mixinFilePath" to File(tmp.root, "mix.pcm").path,
            "resultPath" to File(tmp.root, "mix.aac").path
        )
        return call("mixinAudio", args - drop.toSet())
    }

    /** The PCM carried by the ADTS frames of an AAC file, as 16-bit samples. */
    private fun adtsPayload(path: String): ShortArray {
        val bytes = File(path).readBytes()
        val pcm = java.io.ByteArrayOutputStream()
        var at = 0
        while (at < bytes.size) {
            assertEquals(0xFFF1, ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF))
            val length = ((bytes[at + 3].toInt() and 3) shl 11) or ((bytes[at + 4].toInt() and 0xFF) shl 3) or ((bytes[at + 5].toInt() and 0xFF) shr 5)
            pcm.write(bytes, at + 7, length - 7)
            at += length
        }
        val shorts = ShortArray(pcm.size() / 2)
        ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
        return shorts
    }

    private fun sampleAt(pcm: ShortArray, ms: Int) = pcm[44100 * ms / 1000 * 2]

    @Test
    fun platformVersion() {
        assertEquals("Android 15", call("getPlatformVersion", emptyMap()).value)
    }

    @Test
    fun extraFullScreenAddsImmersiveSticky() {
        val decor = host.activity.window.decorView
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        host.call("dubbing_lib", "setExtraFullScreen")
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.systemUiVisibility)
    }

    @Test
    fun mixinAudioMixesTheRecordingIntoTheMusicAndEncodesIt() {
        val reply = mixinAudio()
        assertEquals(File(tmp.root, "mix.aac").path, reply.value)
        val pcm = adtsPayload(reply.value as String)
        assertEquals(1000.toShort(), sampleAt(pcm, 100))
        assertEquals(2000.toShort(), sampleAt(pcm, 250))
        assertEquals(1000.toShort(), sampleAt(pcm, 400))
    }

    @Test
    fun mixinAudioErrors() {
        assertEquals("1005", mixinAudio(drop = arrayOf("endTimeList")).code)
        assertEquals("1005", mixinAudio(bgm = "example/media/video.mp4").code)
    }

    @Test
    fun mixinVideoAndAudioMuxesBothTracks() {
        val aac = mixinAudio().value as String
        val out = File(tmp.root, "dubbed.mp4").path
        val reply = call("mixinVideoAndAudio", mapOf("bgmPath" to aac, "videoPath" to "example/media/video.mp4", "resultPath" to out))
        assertEquals(out, reply.value)
        assertEquals(setOf("vide", "soun"), MovieCreator.build(out).tracks.map { it.handler }.toSet())
    }

    @Test
    fun mixinVideoAndAudioErrors() {
        val aac = mixinAudio().value as String
        assertEquals("1006", call("mixinVideoAndAudio", mapOf("bgmPath" to aac, "videoPath" to "example/media/video.mp4")).code)
        val out = File(tmp.root, "dubbed.mp4").path
        assertEquals("1005", call("mixinVideoAndAudio", mapOf("bgmPath" to aac, "videoPath" to "missing.mp4", "resultPath" to out)).code)
    }
}
