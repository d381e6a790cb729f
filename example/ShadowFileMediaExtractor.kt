/*
 * Makes Robolectric's MediaExtractor shadow return the tracks of a real file. register runs before
 * the base setDataSource so the tracks for this DataSource are already in the shadow's static
 * track map when the base shadow takes the source. Any earlier entry for the same path is removed
 * first, so each call reads the file again. WAV files are split into RIFF chunks by hand. Other
 * files go through isoparser, and each track's samples are joined into one byte array for
 * addTrack.
 */
package example

import android.media.MediaExtractor
import android.media.MediaFormat
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host's media part: a phone's MediaExtractor reads the file itself, Robolectric's knows only
 * the tracks it is told of. This one tells it, when a path is set, what the file holds: a WAV by its
 * RIFF header, an MP4 or MOV through isoparser.
 */
@Implements(MediaExtractor::class)
class ShadowFileMediaExtractor : ShadowMediaExtractor() {

    @Implementation
    override fun setDataSource(path: String) {
        register(path)
        super.setDataSource(path)
    }

    /**
     * Has no effect on the map beyond the removal when the path is not a regular file.
     */
    private fun register(path: String) {
        val source = DataSource.toDataSource(path)
        @Suppress("UNCHECKED_CAST")
        val known = ShadowMediaExtractor::class.java.getDeclaredField("tracksMap").apply { isAccessible = true }
            .get(null) as MutableMap<DataSource, *>
        known.remove(source)
        val file = File(path)
        if (!file.isFile) return
        val head = file.inputStream().use { it.readNBytes(12) }
        // A file shorter than 12 bytes, or one without the RIFF and WAVE tags, falls through to
        // the MP4 path.
        if (head.size == 12 && String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WAVE") {
            registerWav(source, file)
        } else {
            registerMp4(source, path)
        }
    }

    private fun registerWav(source: DataSource, file: File) {
        val data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Skips the 12-byte RIFF header, so the loop starts at the first chunk.
        data.position(12)
        var format: MediaFormat? = null
        // Each chunk is a 4-byte id and a 4-byte little-endian size, followed by that many bytes.
        while (data.remaining() >= 8) {
            val id = ByteArray(4).also { data.get(it) }.let { String(it) }
            val size = data.int
            val start = data.position()
            // In the fmt chunk, offset 2 holds the channel count and offset 4 holds the sample
            // rate. The bit depth is not read.
            when (id) {
                "fmt " -> format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_RAW, data.getInt(start + 4), data.getShort(start + 2).toInt())
                "data" -> {
                    // minOf limits a truncated file to the bytes it actually has. If data comes
                    // before fmt, format is still null and no track is added.
                    val pcm = ByteArray(minOf(size, data.remaining())).also { data.get(it) }
                    format?.let { ShadowMediaExtractor.addTrack(source, it, pcm) }
                    return
                }
            }
            // Chunks are padded to an even length. For example, a chunk of size 17 places the next
            // one at start + 18.
            data.position(start + size + (size and 1))
        }
    }

    private fun registerMp4(source: DataSource, path: String) {
        // A file that isoparser cannot read gets no tracks.
        val movie = try { MovieCreator.build(path) } catch (e: Exception) { return }
        for (track in movie.tracks) {
            val entry = track.sampleDescriptionBox.sampleEntry
            val format = if (entry is AudioSampleEntry) {
                // These four sample entry types are treated as raw PCM. Any other audio type
                // becomes "audio/" plus the trimmed type, so "mp4a" gives "audio/mp4a".
                val pcm = entry.type in setOf("sowt", "twos", "lpcm", "raw ")
                MediaFormat.createAudioFormat(
                    if (pcm) MediaFormat.MIMETYPE_AUDIO_RAW else "audio/" + entry.type.trim(),
                    entry.sampleRate.toInt(), entry.channelCount)
            } else {
                // Any entry that is not audio gets a video format with the track's width and
                // height. "avc1" maps to video/avc.
                MediaFormat.createVideoFormat(if (entry.type == "avc1") MediaFormat.MIMETYPE_VIDEO_AVC else "video/" + entry.type.trim(),
                    track.trackMetaData.width.toInt(), track.trackMetaData.height.toInt())
            }
            val samples = ByteArrayOutputStream()
            // Copies every sample's bytes in order into one array, with no boundaries kept between
            // samples.
            track.samples.forEach { sample -> sample.asByteBuffer().let { b -> ByteArray(b.remaining()).also { b.get(it) } }.let(samples::write) }
            ShadowMediaExtractor.addTrack(source, format, samples.toByteArray())
        }
    }
}
