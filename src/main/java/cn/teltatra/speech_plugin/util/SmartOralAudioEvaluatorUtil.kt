/*
 * Chains two steps on a new thread. DecodeEngine converts the recording to 16 kHz mono 16-bit PCM.
 * It calls decodeSuccess synchronously on that thread, and decodeSuccess then reads the PCM and
 * passes it to the oral evaluation SDK. The SDK's result or error goes to the callback stored in
 * the single shared instance. That callback should be set before startEvaluator, and whichever
 * callback was set last receives every later result.
 */
package cn.teltatra.speech_plugin.util

import android.content.Context

import cn.teltatra.speech_plugin.audioUtils.audiotransfer.DecodeEngine
import cn.teltatra.speech_plugin.audioUtils.audiotransfer.DecodeOperateInterface

import com.tencent.taisdk.TAIError
import com.tencent.taisdk.TAIOralEvaluation
import com.tencent.taisdk.TAIOralEvaluationCallback
import com.tencent.taisdk.TAIOralEvaluationRet

import java.io.File

/**
 * 腾讯智聆评测工具类
 */
class SmartOralAudioEvaluatorUtil private constructor(val context: Context) {

    /**
     * Read only when a result arrives, so setting a new callback redirects an evaluation already
     * running. While it is null, results are dropped.
     */
    private var smartOralEvaluatorCallBack: SmartOralEvaluatorCallBack? = null

    companion object {
        @Volatile
        private var instance: SmartOralAudioEvaluatorUtil? = null

        /**
         * Double-checked locking: the context from the first call is kept for the whole process.
         */
        fun getInstance(context: Context): SmartOralAudioEvaluatorUtil {
            return instance ?: synchronized(this) {
                instance ?: SmartOralAudioEvaluatorUtil(context).also { instance = it }
            }
        }
    }

    /**
     * 开始评测: decodes filePath to 16 kHz mono 16-bit PCM at decodedFilePath and scores it against
     * en, on a thread of its own.
     */
    fun startEvaluator(en: String, filePath: String, decodedFilePath: String) {
        Thread(Runnable {
            // The arguments give start second 0, 16000 Hz, 1 channel and 2 bytes per sample, which
            // is signed 16-bit PCM.
            DecodeEngine.getInstance(context).beginDecodeMusicFile(filePath, decodedFilePath, 0, 16000, 1, 2, object : DecodeOperateInterface {
                override fun decodeSuccess() {
                    val file = File(decodedFilePath)
                    val evaluation = TAIOralEvaluation()
                    evaluation.oralEvaluation(en, file.readBytes(), object : TAIOralEvaluationCallback {
                        override fun onResult(ret: TAIOralEvaluationRet?) {
                            smartOralEvaluatorCallBack?.onResult(ret)
                            // Each evaluation is released once, after either its result or its
                            // error.
                            evaluation.release()
                        }

                        override fun onError(error: TAIError) {
                            smartOralEvaluatorCallBack?.onError(error.desc)
                            evaluation.release()
                        }
                    })
                    // The bytes were already read into memory, so the file is deleted without
                    // waiting for the SDK.
                    file.delete()
                }

                override fun decodeFail() {
                    smartOralEvaluatorCallBack?.onError("decode fail")
                }

                override fun updateDecodeProgress(decodeProgress: Int) {

                }
            })
        }).start()
    }

    /**
     * 设置回调
     */
    fun setEvaluatorCallBack(callback: SmartOralEvaluatorCallBack): SmartOralAudioEvaluatorUtil? {
        this.smartOralEvaluatorCallBack = callback
        // Returns the shared instance, which is this object since getInstance is the only way to
        // make one, so calls can chain.
        return instance
    }
}
