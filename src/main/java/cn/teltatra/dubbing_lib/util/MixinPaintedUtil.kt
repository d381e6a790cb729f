/*
 * Decodes the recorded audio clips and a background track, composes them using per-clip timing
 * lists, and encodes the mix to a result file. A caller gets the singleton, calls initParams and
 * optionally setComposeCallBack, and then calls startMixin. Each stage runs as a task on
 * pausableThreadPool and, when it finishes, posts a message whose what value onHandleMessage maps
 * to the next stage. The stages pass their outputs through fields: decoding fills decodeAudioPaths
 * and decodeBgmPath, and composing sets decodeAsyncBgmPath. A failure calls onError from the
 * worker task and ends the run; onResult is called on mixinHandler's thread.
 */
package cn.teltatra.dubbing_lib.util

import android.content.Context
import android.os.Message
import android.text.TextUtils

import cn.teltatra.dubbing_lib.audioUtils.AudioDecoder
import cn.teltatra.dubbing_lib.audioUtils.AudioEncoder
import cn.teltatra.dubbing_lib.audioUtils.compose.AudioComposer
import cn.teltatra.dubbing_lib.callback.MixinHandlerCallback

import java.io.File
import java.util.UUID

/**
 * @Describe 音频和视频混合编码
 */

class MixinPaintedUtil private constructor(private val context: Context) : MixinHandlerCallback {
    private val TAG = MixinPaintedUtil::class.java.simpleName
    /**
     * Every stage task is submitted here; the order of the stages comes from the handler messages.
     */
    private val pausableThreadPool: PausableThreadPool = PausableThreadPool(1)
    /**
     * These are set by initParams, and reading any of them before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var audioPaths: List<String>
    private lateinit var bgmPath: String
    private lateinit var decodeDirPath: String
    /**
     * Written by the decode task and read by syncAudios on the handler thread.
     */
    private lateinit var decodeBgmPath: String
    /**
     * Set by composeSuccess and read by the encode task.
     */
    private lateinit var decodeAsyncBgmPath: String
    private lateinit var mixinFilePath: String
    private lateinit var encodePath: String

    /**
     * Replaced with a new list at the start of each decode run, so paths from an earlier run never
     * carry over.
     */
    private lateinit var decodeAudioPaths: ArrayList<String>
    private lateinit var endTimeList: List<Long>
    private lateinit var durationList: List<Long>

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first calls getInstance; that thread must have a Looper.
     */
    internal val mixinHandler: MixinHandler<MixinPaintedUtil> = MixinHandler(this)
    /**
     * While this is null, errors and results go unreported.
     */
    internal var mixinPaintedCallBack: MixinPaintedCallBack? = null


    /**
     * DCL单例
     */
    companion object {
        @Volatile
        private var instance: MixinPaintedUtil? = null

        /**
         * Once the instance exists, the volatile read skips the lock. Later calls ignore their
         * context and return the first instance.
         */
        fun getInstance(context: Context): MixinPaintedUtil {
            return instance ?: synchronized(this) {
                instance ?: MixinPaintedUtil(context).also { instance = it }
            }
        }
    }


    //init params
    fun initParams(audioPaths: List<String>,
                   bgmPath: String,
                   durationList: List<Long>,
                   endTimeList: List<Long>,
                   decodeDirPath: String,
                   mixinFilePath: String,
                   resultPath: String): MixinPaintedUtil {

        this.audioPaths = audioPaths
        this.bgmPath = bgmPath
        this.durationList = durationList
        this.endTimeList = endTimeList
        this.decodeDirPath = decodeDirPath
        this.mixinFilePath = mixinFilePath
        this.encodePath = resultPath
        // Returns the shared instance, which is this object, so that calls can be chained.
        return instance!!

    }

    /**
     * setComposeCallBack
     */
    fun setComposeCallBack(callback: MixinPaintedCallBack): MixinPaintedUtil {
        this.mixinPaintedCallBack = callback
        return instance!!
    }

    /**
     * 开始混音
     */
    fun startMixin() {
        // Only posts the first stage, so decoding starts when the looper handles the message, not
        // inside this call.
        val message = Message.obtain()
        message.what = HandlerMessage.START_MIX_IN.value
        mixinHandler.sendMessage(message)
    }

    //解码音频
    private fun decodeAudio() {
        val decodeDirPath = this.decodeDirPath
        // An empty directory path ends the run here without calling onError or onResult.
        if (TextUtils.isEmpty(decodeDirPath)) {
            return
        }
        decodeAudioPaths = ArrayList<String>()
        // Decodes the clips in list order, so index i of decodeAudioPaths matches index i of
        // audioPaths; after that it decodes the background track.
        pausableThreadPool.execute {
            for (audioPath in audioPaths) {
                // Each output gets a random UUID name, so runs never overwrite each other. A null
                // result reports onError and skips the remaining files, and files already written
                // are kept.
                val decodeAudioPath = doDecode(UUID.randomUUID().toString(), audioPath, decodeDirPath) ?: run {
                    mixinPaintedCallBack?.onError("decodeBgmAudio failed")
                    return@execute
                }
                decodeAudioPaths.add(decodeAudioPath)
            }

            val decodeBgmPath = doDecode(UUID.randomUUID().toString(), bgmPath, decodeDirPath)
                    ?: run {
                mixinPaintedCallBack?.onError("decodeBgmAudio failed")
                return@execute
            }
            this.decodeBgmPath = decodeBgmPath

            val msg = Message.obtain()
            msg.what = HandlerMessage.AUDIO_DECODE_FINISHED.value
            mixinHandler.sendMessage(msg)
        }


    }


    //音频同步
    private fun syncAudios() {
        // Copied into a local on the handler thread before the task is queued.
        val decodeBgmPath = this.decodeBgmPath

        pausableThreadPool.execute {
            // The false flag and both timing lists pass to AudioComposer unchanged. The path that
            // encoding reads is the one reported on success, not mixinFilePath itself.
            AudioComposer.composeAudio(decodeBgmPath, decodeAudioPaths, mixinFilePath, false, endTimeList, durationList, object : AudioComposer.ComposeAudioInterface {
                override fun composeSuccess(resultPath: String?) {
                    // A null resultPath throws NullPointerException here, so only a non-null path
                    // moves on to encoding.
                    decodeAsyncBgmPath = resultPath!!
                    val msg = Message.obtain()
                    msg.what = HandlerMessage.AUDIO_SYN_FINISHED.value
                    mixinHandler.sendMessage(msg)
                }

                override fun composeFail() {
                    mixinPaintedCallBack?.onError("async bgm and record failed")
                }
            })
        }
    }


    //编码合成后的音频

    private fun encodeAsynAudio() {
        pausableThreadPool.execute {
            // An empty path returned by the encoder counts as failure.
            val encoder = AudioEncoder.createAccEncoder(decodeAsyncBgmPath)
            val filePath = encoder.encodeToFile(encodePath)
            if (TextUtils.isEmpty(filePath)) {
                mixinPaintedCallBack?.onError("encode async audio failed")
                return@execute
            }

            val message = Message()
            message.what = HandlerMessage.AUDIO_MIX_VIDIO_FINISHED.value
            mixinHandler.sendMessage(message)
        }
    }


    /**
     * Reports encodePath as it was given to initParams, not the path the encoder returned.
     */
    private fun audioMixPaintedFinish() {
        mixinPaintedCallBack?.onResult(encodePath)
    }

    // 解码音频并保存到目录
    private fun doDecode(fileName: String, path: String, saveDirPath: String): String? {
        // Creates the directory and an empty target file if they are missing, then the decoder
        // writes into that file. For example, /x/dec with a UUID name returns /x/dec/<uuid>. Any
        // exception is printed and becomes a null return.
        try {
            val dir = File(saveDirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val saveFile = File(dir.absolutePath + "/" + fileName)
            if (!saveFile.exists()) {
                saveFile.createNewFile()
            }
            val decoder = AudioDecoder.createDefualtDecoder(path)
            decoder.decodeToFile(saveFile.absolutePath)
            return saveFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Routes each stage-finished message to the next stage; a what value it does not know is
     * ignored.
     */
    override fun onHandleMessage(msg: Message) {
        if (msg.what == HandlerMessage.START_MIX_IN.value) {
            decodeAudio()
        } else if (msg.what == HandlerMessage.AUDIO_DECODE_FINISHED.value) {
            syncAudios()
        } else if (msg.what == HandlerMessage.AUDIO_SYN_FINISHED.value) {
            encodeAsynAudio()
        } else if (msg.what == HandlerMessage.AUDIO_MIX_VIDIO_FINISHED.value) {
            audioMixPaintedFinish()
        }
    }
}
