package cn.teltatra.speech_plugin.audioUtils.audiotransfer

import android.content.Context
import android.media.MediaFormat

import cn.teltatra.dubbing_lib.audioUtils.AudioDecoder
import cn.teltatra.dubbing_lib.audioUtils.compose.I0Bessel

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decodes an audio file to raw PCM at a given sample rate, channel count and sample size.
 */
class DecodeEngine private constructor(private val context: Context) {

    companion object {
        /** Zero crossings of the resampling filter on each side. */
        private const val ZERO_CROSSINGS = 16
        private const val KAISER_BETA = 8.0

        @Volatile
        private var instance: DecodeEngine? = null

        fun getInstance(context: Context): DecodeEngine {
            return instance ?: synchronized(this) {
                instance ?: DecodeEngine(context).also { instance = it }
            }
        }
    }

    /**
     * Writes the audio of srcPath from startSecond on to outPath as raw little-endian PCM of
     * sampleRate, channelCount and bytesPerSample (1: unsigned 8-bit, 2: signed 16-bit), then calls
     * decodeSuccess, or decodeFail when any step fails.
     */
    fun beginDecodeMusicFile(srcPath: String, outPath: String, startSecond: Int, sampleRate: Int, channelCount: Int,
                             bytesPerSample: Int, callback: DecodeOperateInterface) {
        val decoded = File(context.cacheDir, "decode_${System.nanoTime()}.pcm")
        try {
            val format = AudioDecoder.createDefualtDecoder(srcPath).decodeToFile(decoded.path)
            val srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val srcChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val bytes = decoded.readBytes()
            val shorts = ShortArray(bytes.size / 2)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
            val skip = startSecond * srcRate
            val frames = maxOf(0, shorts.size / srcChannels - skip)
            BufferedOutputStream(FileOutputStream(outPath)).use { out ->
                val channels = Array(channelCount) { c ->
                    resample(DoubleArray(frames) { f -> channelValue(shorts, (skip + f) * srcChannels, srcChannels, c, channelCount) }, srcRate, sampleRate)
                }
                for (f in channels[0].indices) {
                    for (c in 0 until channelCount) {
                        val v = channels[c][f].toInt().coerceIn(-32768, 32767)
                        if (bytesPerSample == 1) {
                            out.write((v shr 8) + 128)
                        } else {
                            out.write(v and 0xFF)
                            out.write((v shr 8) and 0xFF)
                        }
                    }
                }
            }
            callback.updateDecodeProgress(100)
            callback.decodeSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            callback.decodeFail()
        } finally {
            decoded.delete()
        }
    }

    /** Channel c of the target layout: a mono target averages all source channels. */
    private fun channelValue(shorts: ShortArray, at: Int, srcChannels: Int, c: Int, channelCount: Int): Double =
        if (channelCount == 1) {
            (0 until srcChannels).sumOf { shorts[at + it].toDouble() } / srcChannels
        } else {
            shorts[at + c % srcChannels].toDouble()
        }

    /** Band-limited resampling: a windowed sinc (Kaiser window) cut at the lower Nyquist rate. */
    private fun resample(input: DoubleArray, srcRate: Int, dstRate: Int): DoubleArray {
        if (srcRate == dstRate) return input
        val ratio = dstRate.toDouble() / srcRate
        val cutoff = minOf(1.0, ratio)
        val halfWidth = ZERO_CROSSINGS / cutoff
        val i0Beta = I0Bessel.value(KAISER_BETA)
        return DoubleArray((input.size * ratio).toInt()) { n ->
            val center = n / ratio
            var sum = 0.0
            for (k in maxOf(0, ceil(center - halfWidth).toInt())..minOf(input.size - 1, floor(center + halfWidth).toInt())) {
                val x = center - k
                val r = x / halfWidth
                val window = I0Bessel.value(KAISER_BETA * sqrt(maxOf(0.0, 1 - r * r))) / i0Beta
                val t = PI * cutoff * x
                val sinc = if (t == 0.0) 1.0 else sin(t) / t
                sum += input[k] * cutoff * sinc * window
            }
            sum
        }
    }
}
