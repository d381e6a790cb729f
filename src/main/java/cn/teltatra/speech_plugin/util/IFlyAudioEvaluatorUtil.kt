/*
 * Scores a spoken English sentence with the iFlytek SpeechEvaluator, reading from an external
 * audio source. startEvaluator sets the language, category and audio source parameters, then a
 * background thread decodes the recording into a file. After a successful decode it starts
 * evaluating and writes the file in 1024-byte chunks, paced 10 ms apart. The listener deletes the
 * file, destroys the evaluator and forwards the result or error to the registered
 * IFlyEvaluatorCallBack. speechEvaluator is shared between the caller and the decode thread and is
 * rebuilt on the next start after onDestory.
 */
package cn.teltatra.speech_plugin.util

import android.content.Context
import android.os.Bundle
import android.util.Log
import cn.teltatra.speech_plugin.audioUtils.audiotransfer.DecodeEngine
import cn.teltatra.speech_plugin.audioUtils.audiotransfer.DecodeOperateInterface
import com.iflytek.cloud.EvaluatorListener
import com.iflytek.cloud.EvaluatorResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechEvaluator
import java.io.File
import java.io.FileInputStream

class IFlyAudioEvaluatorUtil private constructor(val context: Context) {
    private val Tag = "AudioEvaluatorUtil"
    /** 语音评测对象 */
    private var speechEvaluator: SpeechEvaluator? = null
    /**
     * While this is null, results and errors are dropped, so setEvaluatorCallBack should come
     * before startEvaluator.
     */
    private var iFlyEvaluatorCallBack: IFlyEvaluatorCallBack? = null

    /**
     * 单例
     */
    companion object {
        @Volatile
        private var instance: IFlyAudioEvaluatorUtil? = null

        /**
         * Only the first caller's context is used, both for the instance and for the first
         * evaluator.
         */
        fun getInstance(context: Context): IFlyAudioEvaluatorUtil {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance =
                                IFlyAudioEvaluatorUtil(
                                        context
                                )
                        // The evaluator is created with the instance; after onDestory destroys
                        // it, startEvaluator creates a new one.
                        instance!!.speechEvaluator = SpeechEvaluator.createEvaluator(context, null)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * 开始评测
     * @param en String 评测句
     * @param filePath String 原录音文件路径
     * @param decodedFilePath String 解码后的音频文件路径
     * @param evaluatorType Int 评测类型
     */
    fun startEvaluator(en:String, filePath:String, decodedFilePath:String, evaluatorType: Int) {
        // Needed because each finished evaluation destroys and nulls the evaluator.
        if (speechEvaluator == null) speechEvaluator = SpeechEvaluator.createEvaluator(context, null)
        // 设置评测语言
        speechEvaluator?.setParameter("language", "en_us")
        // 设置评测题型
        speechEvaluator?.setParameter("category", "read_sentence")
        // 设置音频来源为外部文件
        speechEvaluator?.setParameter("audio_source", "-1")
        // 类型 1 时设置 plev 为 0
        when (evaluatorType){
            // Any other evaluatorType sets no extra parameter.
            1 -> speechEvaluator?.setParameter("plev", "0")
        }
        // Makes sure the output path exists before the decoder writes to it.
        if (!File(decodedFilePath).exists()) File(decodedFilePath).createNewFile()
        Thread(Runnable {
            //将源文件解码
            DecodeEngine.getInstance(context).beginDecodeMusicFile(filePath, decodedFilePath, 0, 16000, 1, 2, object:DecodeOperateInterface {
                // The evaluator is started inside this callback, so writeAudio only runs once
                // decoded audio exists.
                override fun decodeSuccess() {
                    try {
                        val file = File(decodedFilePath)
                        FileInputStream(file).use { op ->
                            var size: Int
                            val readBuffer = ByteArray(1024)
                            /// 开始评测
                            speechEvaluator?.startEvaluating(en, null, object : EvaluatorListener{
                                // The evaluator is destroyed and the result passed on whether or not
                                // isLast is true; destroying first lets the next evaluation, which
                                // the result may start, make a new one.
                                override fun onResult(result: EvaluatorResult, isLast: Boolean) {
                                    Log.d(Tag, result.toString())
                                    file.delete()
                                    onDestory()
                                    iFlyEvaluatorCallBack?.onResult(result)
                                }
                                override fun onError(error: SpeechError) {
                                    Log.d(Tag, error.toString())
                                    file.delete()
                                    onDestory()
                                    iFlyEvaluatorCallBack?.onError(error)
                                }
                                override fun onBeginOfSpeech() {}
                                override fun onEndOfSpeech() {}
                                override fun onVolumeChanged(volume: Int, data: ByteArray?) {}
                                override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {}
                            })
                            size = op.read(readBuffer)
                            // read returns -1 at end of file, so an empty file writes nothing
                            // before stopEvaluating.
                            while (size > 0) {
                                speechEvaluator?.writeAudio(readBuffer, 0, size)
                                // For example, each 1024-byte chunk at 16000 samples of 2 bytes is
                                // 32 ms of audio, sent about every 10 ms or more.
                                Thread.sleep(10)
                                size = op.read(readBuffer)
                            }
                            // Marks the end of input after the last chunk; the listener then
                            // delivers the result or error.
                            speechEvaluator?.stopEvaluating()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        decodeFail()
                    }
                }

                // A decode or read failure reports a locally built SpeechError with code 1 and
                // does not destroy the evaluator.
                override fun decodeFail() {
                    val error = SpeechError(1, "评测失败，请稍后再试！")
                    iFlyEvaluatorCallBack?.onError(error)
                }

                override fun updateDecodeProgress(decodeProgress: Int) {

                }
            })
        }).start()
    }

    /**
     * 设置回调
     */
    fun setEvaluatorCallBack(callBackIFly: IFlyEvaluatorCallBack): IFlyAudioEvaluatorUtil? {
        this.iFlyEvaluatorCallBack = callBackIFly
        return instance
    }

    /**
     * 释放资源
     */
    fun onDestory() {
        // Setting the field to null is what makes the next startEvaluator create a fresh
        // evaluator.
        speechEvaluator?.destroy()
        speechEvaluator = null
    }
}
