/*
 * Scores a spoken English sentence with the Chivox cloud engine. startEvaluator creates a native
 * engine handle and starts a sentence-scoring request. A background thread then decodes the
 * recording into a second file and feeds that file to the engine in 1024-byte chunks. The engine
 * callback parses JSON messages into ChivoxResult and hands them, or any failure, to the
 * registered ChivoxEvaluatorCallBack. The engine handle is the state shared by the caller thread,
 * the callback and the feed thread; onDestory clears it under a lock, and the feed, stop and error
 * paths check it before use.
 */
package cn.teltatra.speech_plugin.util

import android.content.Context
import android.util.Log
import cn.teltatra.speech_plugin.audioUtils.audiotransfer.DecodeEngine
import cn.teltatra.speech_plugin.audioUtils.audiotransfer.DecodeOperateInterface
import cn.teltatra.speech_plugin.model.chivox.ChivoxResult
import com.alibaba.fastjson.JSON
import com.chivox.AIEngine
import java.io.File
import java.io.FileInputStream

/**
 * Chivox 评测工具类
 */
class ChivoxAudioEvaluatorUtil private constructor(val context: Context) {

    private val TAG = "ChivoxAudioEvaluator"
    /**
     * Set by setEvaluatorCallBack; while it is null, results and errors are silently dropped, so
     * it should be set before startEvaluator.
     */
    private var chivoxEvaluatorCallBack: ChivoxEvaluatorCallBack? = null
    /**
     * Native handle from aiengine_new; null means no live engine, and a returned 0 is also treated
     * as failure.
     */
    private var engine: Long? = null

    /**
     * 单例
     */
    companion object {
        /**
         * Double-checked locking: the volatile field makes a fully built instance visible to other
         * threads before they skip the lock.
         */
        @Volatile
        private var instance: ChivoxAudioEvaluatorUtil? = null

        /**
         * Only the context from the first call is kept; contexts passed later are ignored.
         */
        fun getInstance(context: Context): ChivoxAudioEvaluatorUtil {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ChivoxAudioEvaluatorUtil(context)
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
     * @param decodedFilePath String 解码后的 wav 文件路径
     */
    fun startEvaluator(en: String, filePath: String, decodedFilePath: String) {
        // The returned path is embedded as the provision value in the engine config JSON below.
        val provisionPath = AIEngineHelper.extractResourceOnce(context, "aiengine.provision", false)
        // 创建引擎
        engine = AIEngine.aiengine_new("{\"appKey\": \"YOUR_APP_KEY\", \"secretKey\": \"YOUR_SECRET_KEY\", \"provision\": \"$provisionPath\", \"prof\":{ \"enable\": 0, \"output\": \"${AIEngineHelper.getFilesDir(context).path}/log.txt\"},\"cloud\": {\"server\": \"ws://cloud.chivox.com\"}}", context)
        // On failure, no request is started and no decoding thread runs.
        if (engine == null || engine == 0L) {
            chivoxEvaluatorCallBack?.onError("new aiengine fail")
            return
        }
        // 开始评测。
        val cfg =
                "{\"coreProvideType\": \"cloud\", \"app\": {\"userId\": \"i2_school_sign\"}, \"audio\": {\"audioType\": \"wav\", \"channel\": 1, \"sampleBytes\": 2, \"sampleRate\": 16000}, \"request\": {\"coreType\": \"en.sent.score\",\"refText\":${JSON.toJSONString(en)}, \"rank\": 100}}"
        // The cfg audio block (wav, 1 channel, 2 sample bytes, 16000 sample rate) uses the same
        // numbers passed to the decoder below. refText goes through JSON.toJSONString so quotes in
        // the sentence are escaped.
        val userdata = ByteArray(64)
        // The request must be started here, before the thread below feeds audio; engine is
        // non-null at this point because of the check above.
        AIEngine.aiengine_start(engine!!, cfg, userdata, object : AIEngine.aiengine_callback {
            // Any message, JSON or not, ends in onDestory, so the engine is deleted after the
            // first callback, the feed below stops, and a new one is created on every
            // startEvaluator call.
            override fun run(id: ByteArray, type: Int, data: ByteArray, size: Int): Int {
                // Only JSON messages are parsed; other message types go straight to onDestory.
                if (type == AIEngine.AIENGINE_MESSAGE_TYPE_JSON) {
                    try {
                        val json = String(data, 0, size, Charsets.UTF_8).trim()
                        Log.d(TAG, json)
                        val result = JSON.parseObject(json, ChivoxResult::class.java)
                        chivoxEvaluatorCallBack?.onResult(result)
                    } catch (e: Exception) {
                        // A body that fastjson cannot map to ChivoxResult is reported as a text
                        // error instead of a result.
                        chivoxEvaluatorCallBack?.onError("parse json object failed ${e.message}")
                    }
                }
                onDestory()
                return 0
            }
        }, context)
        // Decoding and feeding run off the caller's thread, so startEvaluator returns before any
        // result arrives.
        Thread(Runnable {
            //将源文件解码
            DecodeEngine.getInstance(context).beginDecodeMusicFile(filePath, decodedFilePath, 0, 16000, 1, 2, object:DecodeOperateInterface {
                override fun decodeSuccess() {
                    try {
                        val file = File(decodedFilePath)
                        FileInputStream(file).use { op ->
                            var size: Int
                            val readBuffer = ByteArray(1024)
                            /// 开始评测
                            size = op.read(readBuffer)
                            // read returns -1 at end of file, so the loop stops there; an empty
                            // file feeds nothing before stop. A message that deleted the engine
                            // ends the feed.
                            while (size > 0) {
                                AIEngine.aiengine_feed(engine ?: break, readBuffer, size)
                                // Paces the feed. For example, 1024 bytes at 16000 samples of 2
                                // bytes each is 32 ms of audio, sent about every 10 ms or more.
                                Thread.sleep(10)
                                size = op.read(readBuffer)
                            }
                            // Stop is sent only if no callback has already deleted the engine.
                            engine?.let { AIEngine.aiengine_stop(it) }
                        }
                        // The decoded file is removed once feeding ends, whether or not a result
                        // has arrived.
                        file.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        File(decodedFilePath).delete()
                        chivoxEvaluatorCallBack?.onError("aiengine_feed failed ${e.message}")
                        // Releases the engine so a failed feed does not leave a live handle.
                        onDestory()
                    }
                }

                override fun decodeFail() {
                    // The engine created above is deleted here too, since no audio will reach it.
                    chivoxEvaluatorCallBack?.onError("decode fail")
                    onDestory()
                }

                override fun updateDecodeProgress(decodeProgress: Int) {

                }
            })
        }).start()
    }

    /**
     * 设置回调
     */
    fun setEvaluatorCallBack(callback: ChivoxEvaluatorCallBack): ChivoxAudioEvaluatorUtil? {
        this.chivoxEvaluatorCallBack = callback
        // Returns the shared instance, which is this object because the private constructor is
        // only reached through getInstance, so calls can be chained.
        return instance
    }

    /**
     * 释放资源
     */
    @Synchronized
    fun onDestory() {
        // Synchronized so the engine callback and the feed thread's error path cannot both delete
        // the same handle.
        if (engine != null) {
            // The field is cleared before aiengine_delete, so the feed loop's null check stops
            // using the handle.
            val engine = engine!!
            this.engine = null
            AIEngine.aiengine_delete(engine)
        }
    }
}
