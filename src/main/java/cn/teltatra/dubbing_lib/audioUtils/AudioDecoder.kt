package cn.teltatra.dubbing_lib.audioUtils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import cn.teltatra.dubbing_lib.audioUtils.compose.I0Bessel

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decodes the first audio track of a file to raw 16-bit PCM at a given sample rate and channel
 * count; by default AudioComposer's format, 44.1 kHz stereo.
 */
class AudioDecoder private constructor(private val path: String, private val sampleRate: Int, private val channelCount: Int) {

    companion object {
        /** Zero crossings of the resampling filter on each side. */
        private const val ZERO_CROSSINGS = 16
        private const val KAISER_BETA = 8.0

        fun createDefualtDecoder(path: String, sampleRate: Int = 44100, channelCount: Int = 2) =
            AudioDecoder(path, sampleRate, channelCount)
    }

    /**
     * Writes the PCM to outPath, converted when the source's rate or channel count differs from the
     * decoder's; throws when the file has no audio track.
     */
    fun decodeToFile(outPath: String) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            // Only the first audio track is decoded; others are ignored.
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
            val pcm = ByteArrayOutputStream()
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
                            codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val output = codec.dequeueOutputBuffer(info, 10_000)
                // The decoder's output format describes the PCM it actually produces, so it
                // replaces the track's format. A new format without a sample rate is ignored.
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val changed = codec.outputFormat
                    if (changed.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format = changed
                } else if (output >= 0) {
                    val buffer = codec.getOutputBuffer(output)!!
                    val chunk = ByteArray(info.size)
                    buffer.position(info.offset)
                    buffer.get(chunk)
                    pcm.write(chunk)
                    codec.releaseOutputBuffer(output, false)
                    // Input EOS is queued once; output is drained until the decoder echoes the EOS
                    // flag.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            codec.stop()
            codec.release()
            val srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val srcChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            FileOutputStream(outPath).use { out ->
                if (srcRate == sampleRate && srcChannels == channelCount) {
                    pcm.writeTo(out)
                } else {
                    out.write(convert(pcm.toByteArray(), srcRate, srcChannels))
                }
            }
        } finally {
            extractor.release()
        }
    }

    /** The PCM at the decoder's rate and channel count: channels mapped first, then resampled. */
    private fun convert(bytes: ByteArray, srcRate: Int, srcChannels: Int): ByteArray {
        val shorts = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
        // A trailing partial frame is dropped.
        val frames = shorts.size / srcChannels
        val channels = Array(channelCount) { c ->
            DoubleArray(frames) { f -> channelValue(shorts, f * srcChannels, srcChannels, c) }
        }
        val resampler = Resampler(srcRate, sampleRate)
        // Long, since frames × 44100 passes Int range above about 48,700 frames. E.g. 48,000
        // frames at 48 kHz give 44,100 at 44.1 kHz.
        val outFrames = (frames.toLong() * sampleRate / srcRate).toInt()
        val out = ByteBuffer.allocate(outFrames * channelCount * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (n in 0 until outFrames) {
            for (c in 0 until channelCount) {
                // Filter overshoot is clamped to the 16-bit range.
                out.putShort(resampler.sample(channels[c], n).roundToInt().coerceIn(-32768, 32767).toShort())
            }
        }
        return out.array()
    }

    /** Channel c of the target layout: a mono target averages all source channels. */
    private fun channelValue(shorts: ShortArray, at: Int, srcChannels: Int, c: Int): Double =
        if (channelCount == 1) {
            (0 until srcChannels).sumOf { shorts[at + it].toDouble() } / srcChannels
        } else {
            // c % srcChannels maps a mono source to both stereo channels. With more source
            // channels than target, the first ones are taken.
            shorts[at + c % srcChannels].toDouble()
        }

    /**
     * Band-limited resampling: a windowed sinc (Kaiser window) cut at the lower Nyquist rate. Output
     * sample n sits at input position n * srcRate / dstRate, whose fraction takes one of
     * dstRate / gcd values; the taps of each are computed once, when the resampler is made.
     */
    private class Resampler(private val srcRate: Int, private val dstRate: Int) {
        /**
         * E.g. 48000 → 44100: gcd 300, so 147 phases; 16000 → 44100: gcd 100, 441 phases.
         */
        private val step = gcd(srcRate, dstRate)
        private val reach: Int
        private val taps: Array<DoubleArray>

        init {
            // When downsampling, the cutoff drops to dstRate / srcRate and the filter widens to
            // keep 16 zero crossings. E.g. 48000 → 44100: cutoff 0.91875, halfWidth ≈ 17.41, reach
            // 18, 38 taps.
            val cutoff = minOf(1.0, dstRate.toDouble() / srcRate)
            val halfWidth = ZERO_CROSSINGS / cutoff
            val i0Beta = I0Bessel.value(KAISER_BETA)
            reach = ceil(halfWidth).toInt()
            taps = Array(dstRate / step) { phase ->
                // Tap j weighs input sample base + j - reach, at distance x from the output's position.
                DoubleArray(2 * reach + 2) { j ->
                    val x = phase.toDouble() * step / dstRate + reach - j
                    val r = x / halfWidth
                    val t = PI * cutoff * x
                    // With equal rates, x is always an integer and only x = 0 weighs 1, so samples
                    // pass unchanged.
                    val sinc = if (t == 0.0) 1.0 else sin(t) / t
                    if (abs(x) > halfWidth) 0.0 else cutoff * sinc * I0Bessel.value(KAISER_BETA * sqrt(1 - r * r)) / i0Beta
                }
            }
        }

        fun sample(input: DoubleArray, n: Int): Double {
            // Long, so n × srcRate can't overflow. The remainder is always a multiple of step,
            // since both rates are.
            val position = n.toLong() * srcRate
            val base = (position / dstRate).toInt() - reach
            val weights = taps[((position % dstRate) / step).toInt()]
            var sum = 0.0
            // Taps before the first or past the last input sample are skipped, as if those samples
            // were zero.
            for (j in maxOf(0, -base) until minOf(weights.size, input.size - base)) {
                sum += input[base + j] * weights[j]
            }
            return sum
        }

        private tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
    }
}
