/*
 * Feeds the PCM file to a MediaCodec AAC encoder one 4096-byte frame at a time. Each input is
 * stamped with a presentation time worked out from the bytes fed so far. Each encoded output
 * buffer is written after its own 7-byte ADTS header. The result is a bare ADTS stream, which is
 * the kind of audio file Mp4ParserMixer wraps with AACTrackImpl. Input and output are handled in
 * the same loop, which ends only when the encoder returns its end-of-stream buffer.
 */
package cn.teltatra.dubbing_lib.audioUtils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Encodes 44.1 kHz stereo 16-bit PCM (the format AudioComposer writes) to AAC-LC, each frame with
 * its ADTS header.
 */
class AudioEncoder private constructor(private val pcmPath: String) {

    /**
     * FRAME_BYTES works out to 1024 × 2 channels × 2 bytes = 4096.
     */
    companion object {
        private const val SAMPLE_RATE = 44100
        private const val CHANNELS = 2
        /** One AAC frame's worth of PCM: 1024 samples per channel. */
        private const val FRAME_BYTES = 1024 * CHANNELS * 2
        /** The ADTS sampling frequency index of 44.1 kHz. */
        private const val FREQUENCY_INDEX = 4

        /**
         * The path is not checked here. A missing file shows up as a null result from
         * encodeToFile.
         */
        fun createAccEncoder(pcmPath: String) = AudioEncoder(pcmPath)
    }

    /**
     * Returns outPath, or null when encoding fails.
     */
    fun encodeToFile(outPath: String): String? = try {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        // Keeps input buffers at one frame. This is the same 4096 bytes that the example host's
        // pass-through encoder is configured with.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES)
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val info = MediaCodec.BufferInfo()
        val pcm = ByteArray(FRAME_BYTES)
        var inputDone = false
        // Advances by the duration of the bytes queued. For example, 4096 bytes gives 4096 ×
        // 1,000,000 / 176,400 = 23,219 µs with integer division.
        var presentationUs = 0L
        FileInputStream(pcmPath).use { input ->
            FileOutputStream(outPath).use { out ->
                while (true) {
                    // After end-of-stream is queued, later iterations only drain output.
                    if (!inputDone) {
                        val index = codec.dequeueInputBuffer(10_000)
                        if (index >= 0) {
                            val buffer = codec.getInputBuffer(index)!!
                            buffer.clear()
                            // Reads no more than the codec buffer can hold. A result of -1 at the
                            // end of the file ends the input.
                            val read = input.read(pcm, 0, minOf(pcm.size, buffer.capacity()))
                            if (read <= 0) {
                                // The end-of-stream buffer is empty and carries the time just past
                                // the last sample.
                                codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                buffer.put(pcm, 0, read)
                                codec.queueInputBuffer(index, 0, read, presentationUs, 0)
                                presentationUs += read * 1_000_000L / (SAMPLE_RATE * CHANNELS * 2)
                            }
                        }
                    }
                    val index = codec.dequeueOutputBuffer(info, 10_000)
                    // Negative codes, such as try-again-later or a format change, are ignored, and
                    // the loop polls again.
                    if (index >= 0) {
                        // Skips the codec-config buffer, since the ADTS header already carries
                        // profile, rate and channels. Also skips empty buffers, such as a bare
                        // end-of-stream buffer.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val frame = ByteArray(info.size)
                            codec.getOutputBuffer(index)!!.apply { position(info.offset); get(frame) }
                            // The length passed includes the 7 header bytes.
                            out.write(adtsHeader(frame.size + 7))
                            out.write(frame)
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
        }
        // Reached only after the end-of-stream buffer is seen.
        codec.stop()
        codec.release()
        outPath
    } catch (e: Exception) {
        // Any failure, including an unreadable PCM file or a missing encoder, returns null.
        e.printStackTrace()
        null
    }

    /** The 7-byte ADTS header (MPEG-4, AAC-LC, no CRC) of a frame of frameLength bytes, header included. */
    private fun adtsHeader(frameLength: Int): ByteArray {
        val profile = 2 // AAC LC
        // Writes the 12-bit sync word, MPEG-4, and no CRC. Byte 2 gives 0x40 + 0x10 + 0 = 0x50.
        // For frameLength 371, the last four bytes are 0x80, 0x2E, 0x7F, 0xFC: a 13-bit length,
        // buffer fullness 0x7FF, and one raw data block.
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            (((profile - 1) shl 6) + (FREQUENCY_INDEX shl 2) + (CHANNELS shr 2)).toByte(),
            (((CHANNELS and 3) shl 6) + (frameLength shr 11)).toByte(),
            ((frameLength and 0x7FF) shr 3).toByte(),
            (((frameLength and 7) shl 5) + 0x1F).toByte(),
            0xFC.toByte()
        )
    }
}
