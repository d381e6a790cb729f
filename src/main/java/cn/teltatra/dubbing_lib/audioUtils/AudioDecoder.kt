package cn.teltatra.dubbing_lib.audioUtils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import java.io.FileOutputStream
import java.io.IOException

/**
 * Decodes the first audio track of a file to raw 16-bit PCM.
 */
class AudioDecoder private constructor(private val path: String) {

    companion object {
        fun createDefualtDecoder(path: String) = AudioDecoder(path)
    }

    /**
     * Writes the PCM to outPath and returns its format (sample rate and channel count); throws
     * when the file has no audio track.
     */
    fun decodeToFile(outPath: String): MediaFormat {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("no audio track in $path")
            var format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            FileOutputStream(outPath).use { out ->
                while (true) {
                    if (!inputDone) {
                        val input = codec.dequeueInputBuffer(10_000)
                        if (input >= 0) {
                            val buffer = codec.getInputBuffer(input)!!
                            buffer.clear()
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) {
                                codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(input, 0, size, 0, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val output = codec.dequeueOutputBuffer(info, 10_000)
                    if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val changed = codec.outputFormat
                        if (changed.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format = changed
                    } else if (output >= 0) {
                        val buffer = codec.getOutputBuffer(output)!!
                        val chunk = ByteArray(info.size)
                        buffer.position(info.offset)
                        buffer.get(chunk)
                        out.write(chunk)
                        codec.releaseOutputBuffer(output, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
            codec.stop()
            codec.release()
            return format
        } finally {
            extractor.release()
        }
    }
}
