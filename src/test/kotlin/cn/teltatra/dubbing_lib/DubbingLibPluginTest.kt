/*
 * Checks the two steps of dubbing_lib. mixinAudio brings recordings of differing rates and channel
 * counts to 44.1 kHz stereo, mixes them into background music and writes an AAC file of ADTS
 * frames. mixinVideoAndAudio then puts such audio under a video. Inputs are built as WAV files by
 * wav and tone; the output is unpacked by adtsPayload and compared sample by sample in
 * assertToneAt. Every request goes through call, which waits up to 10 s for the reply, and bad
 * inputs come back as codes 1005 or 1006.
 */
package cn.teltatra.dubbing_lib

import android.view.View
import com.coremedia.iso.IsoFile
import com.coremedia.iso.boxes.TrackBox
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
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DubbingLibPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var host: FlutterHost

    @Before
    fun attach() {
        host = FlutterHost()
    }

    /** A 16-bit WAV of ms milliseconds at rate, sample(frame, channel) in each channel. */
    private fun wav(name: String, ms: Int, rate: Int = 44100, channels: Int = 2, sample: (Int, Int) -> Int): String {
        // Bytes of sample data are frames × channels × 2: 600 ms at 44100 Hz stereo gives 26460
        // frames and 105840 bytes; rate * ms must stay within Int.
        val bytes = rate * ms / 1000 * channels * 2
        val data = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Writes the 44-byte PCM header: RIFF size is 36 plus the data, a 16-byte format chunk
        // with format 1, byte rate rate*channels*2, block align channels*2, and 16 bits.
        data.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        data.putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        data.put("data".toByteArray()).putInt(bytes)
        // Samples are interleaved by channel within each frame; toShort keeps only the low 16
        // bits, so sample values must stay within ±32767.
        for (f in 0 until rate * ms / 1000) for (c in 0 until channels) data.putShort(sample(f, c).toShort())
        return File(tmp.root, name).apply { writeBytes(data.array()) }.path
    }

    /** A tone of hz at rate, negated in a second channel. */
    private fun tone(hz: Int, rate: Int) = { f: Int, c: Int -> (6000 * (1 - 2 * c) * sin(2 * PI * hz * f / rate)).toInt() }

    private fun call(method: String, args: Map<String, Any?>) =
        host.call("dubbing_lib", method, args).also { r -> host.waitUntil(10_000) { r.text != null } }

    /**
     * drop removes argument keys so error tests can leave one out; the default music is 600 ms of
     * the constant 1000, and the recordings are 100 ms each: 16 kHz mono at 200 Hz, and 48 kHz
     * stereo at 300 Hz.
     */
    private fun mixinAudio(bgm: String = wav("bgm.wav", 600) { _, _ -> 1000 }, vararg drop: String): FlutterHost.Reply {
        val args = mapOf(
            "audioPaths" to listOf(wav("a.wav", 100, 16000, 1, tone(200, 16000)), wav("b.wav", 100, 48000, 2, tone(300, 48000))),
            "bgmPath" to bgm, "durationList" to listOf(100, 100), "endTimeList" to listOf(300, 200),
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
            // Each frame must begin with 0xFFF1, the sync bits plus the no-CRC flag, so its header
            // is 7 bytes.
            assertEquals(0xFFF1, ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF))
            // The 13-bit frame length spans the low 2 bits of byte 3, all of byte 4 and the top 3
            // bits of byte 5; bytes 0x00, 0x40, 0x20 give 512 + 1 = 513.
            val length = ((bytes[at + 3].toInt() and 3) shl 11) or ((bytes[at + 4].toInt() and 0xFF) shl 3) or ((bytes[at + 5].toInt() and 0xFF) shr 5)
            pcm.write(bytes, at + 7, length - 7)
            at += length
        }
        // An odd trailing byte is dropped by the halving.
        val shorts = ShortArray(pcm.size() / 2)
        ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
        return shorts
    }

    /** Asserts that a 100 ms tone of hz lies mixed into the music (1000) from frame start on, and ends there. */
    private fun assertToneAt(pcm: ShortArray, start: Int, hz: Int, stereo: Boolean) {
        // start is a frame index and samples are interleaved stereo, so channel 0 of the frame
        // before the tone must still be pure music.
        assertEquals(1000.toShort(), pcm[start * 2 - 2])
        // Only frames 88 to 4321 of the 4410-frame tone are compared, leaving out its edges; the
        // expected value is the mean of music and tone, within 4.
        for (m in 88 until 4322) {
            for (c in 0..1) {
                val tone = 6000 * (if (stereo) 1 - 2 * c else 1) * sin(2 * PI * hz * m / 44100)
                assertEquals("frame $m", (1000 + tone) / 2, pcm[(start + m) * 2 + c].toDouble(), 4.0)
            }
        }
        // 4480 frames are 35 reads of 128, the span the tone takes, and the music is back after
        // it.
        assertEquals(1000.toShort(), pcm[(start + 4480) * 2])
    }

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
    fun mixinAudioConvertsTheRecordingsAndMixesThemIntoTheMusic() {
        val reply = mixinAudio()
        assertEquals(File(tmp.root, "mix.aac").path, reply.value)
        val pcm = adtsPayload(reply.value as String)
        // AudioComposer copies and mixes in whole 512-byte reads (128 frames): the 200 ms of music
        // before the first recording take 69 reads, each 100 ms recording or gap 35.
        assertToneAt(pcm, 69 * 128, 200, stereo = false)
        // 8820 frames of music round up to 69 reads of 128, and 4410 frames round up to 35, so the
        // second tone starts after 69 + 35 + 35 reads.
        assertToneAt(pcm, (69 + 70) * 128, 300, stereo = true)
    }

    @Test
    fun mixinAudioErrors() {
        // A missing endTimeList and a video given as music both give code 1005.
        assertEquals("1005", mixinAudio(drop = arrayOf("endTimeList")).code)
        assertEquals("1005", mixinAudio(bgm = "example/media/video.mp4").code)
    }

    /** The video track's samples and its duration in seconds, by the movie's timescale. */
    private fun video(path: String) = IsoFile(path).use { file ->
        val track = file.movieBox.getBoxes(TrackBox::class.java).single { it.mediaBox.handlerBox.handlerType == "vide" }
        val samples = MovieCreator.build(path).tracks.single { it.handler == "vide" }.samples.size
        // Duration in seconds is the track header's duration over the movie timescale; the sample
        // count is read separately through MovieCreator.
        samples to track.trackHeaderBox.duration.toDouble() / file.movieBox.movieHeaderBox.timescale
    }

    @Test
    fun mixinVideoAndAudioKeepsTheWholeVideoOfAnEditedSource() {
        val aac = mixinAudio().value as String
        val out = File(tmp.root, "dubbed.mp4").path
        val reply = call("mixinVideoAndAudio", mapOf("bgmPath" to aac, "videoPath" to "example/media/video.mp4", "resultPath" to out))
        assertEquals(out, reply.value)
        // The result holds a video and a sound track.
        assertEquals(setOf("vide", "soun"), MovieCreator.build(out).tracks.map { it.handler }.toSet())
        // Equal sample count and duration mean the whole source video was kept.
        assertEquals(video("example/media/video.mp4"), video(out))
    }

    @Test
    fun mixinVideoAndAudioErrors() {
        val aac = mixinAudio().value as String
        // A missing resultPath or videoPath gives 1006, while a video file that does not exist
        // gives 1005.
        assertEquals("1006", call("mixinVideoAndAudio", mapOf("bgmPath" to aac, "videoPath" to "example/media/video.mp4")).code)
        assertEquals("1006", call("mixinVideoAndAudio", mapOf("bgmPath" to aac, "resultPath" to File(tmp.root, "x.mp4").path)).code)
        val out = File(tmp.root, "dubbed.mp4").path
        assertEquals("1005", call("mixinVideoAndAudio", mapOf("bgmPath" to aac, "videoPath" to "missing.mp4", "resultPath" to out)).code)
    }
}
