package cn.teltatra.speech_plugin.audioUtils.audiotransfer

import android.content.Context

import cn.teltatra.dubbing_lib.audioUtils.AudioDecoder

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Decodes an audio file to raw PCM at a given sample rate, channel count and sample size.
 */
class DecodeEngine private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: DecodeEngine? = null

        /**
         * The first caller's context is kept; later callers' contexts are not used.
         */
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
        // A unique name per call, so concurrent decodes don't share the temporary file; it is
        // deleted even on failure.
        val decoded = File(context.cacheDir, "decode_${System.nanoTime()}.pcm")
        try {
            AudioDecoder.createDefualtDecoder(srcPath, sampleRate, channelCount).decodeToFile(decoded.path)
            val bytes = decoded.readBytes()
            // 16-bit bytes to skip: 3 s at 16 kHz mono is 96,000. Capped, so a start past the end
            // writes an empty file.
            val skip = minOf(bytes.size, startSecond * sampleRate * channelCount * 2)
            BufferedOutputStream(FileOutputStream(outPath)).use { out ->
                if (bytesPerSample == 1) {
                    // Keeps the high byte of each little-endian sample, shifted to unsigned:
                    // −32768 → 0, 32767 → 255.
                    for (i in skip + 1 until bytes.size step 2) out.write(bytes[i] + 128)
                } else {
                    out.write(bytes, skip, bytes.size - skip)
                }
            }
            // Progress is reported once, at 100, after the file is written.
            callback.updateDecodeProgress(100)
            callback.decodeSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            callback.decodeFail()
        } finally {
            decoded.delete()
        }
    }
}
