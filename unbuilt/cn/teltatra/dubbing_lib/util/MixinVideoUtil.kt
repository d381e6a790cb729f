/*
 * Runs a dubbing pipeline that turns a background-music file, recorded voice clips and a video
 * into one muxed video file. Each stage runs as a task on a single-thread pool and, on success,
 * posts a message to the handler; onHandleMessage then starts the next stage, so stages run
 * strictly in order: decode the music, compose the voices onto it by time, encode the result to
 * AAC, mux it with the video, then report the path. Stages hand results to each other only through
 * the lateinit path fields, so initParams must be called before startMixin. A failing stage calls
 * onError and sends no message, so the chain stops there.
 */
package cn.teltatra.dubbing_lib.util

import android.content.Context
import android.os.Message
import android.text.TextUtils
import cn.teltatra.dubbing_lib.audioUtils.AudioDecoder
import cn.teltatra.dubbing_lib.audioUtils.AudioEncoder
import cn.teltatra.dubbing_lib.audioUtils.VideoAudioMixer
import cn.teltatra.dubbing_lib.audioUtils.compose.AudioComposer
import cn.teltatra.dubbing_lib.callback.MixinHandlerCallback
import java.io.File

class MixinVideoUtil private constructor(private val context: Context) : MixinHandlerCallback {
    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully published instance.
         */
        @Volatile
        private var INSTANCE: MixinVideoUtil? = null
        /**
         * Double-checked locking: only the first call builds the instance, and later calls return
         * it while ignoring the context they pass.
         */
        fun getInstance(context: Context)
                = INSTANCE ?: synchronized(this) {
            INSTANCE ?: MixinVideoUtil(context).also {
                INSTANCE = it
            }
        }
    }

    /**
     * Receives the stage messages posted below, which are handled in onHandleMessage.
     */
    private val mixinHandler = MixinHandler<MixinVideoUtil>(this)
    private lateinit var videoId: String
    // 背景音乐地址
    private lateinit var bgmPath: String
    // 视频地址
    private lateinit var videoPath: String
    // 片段时长
    private lateinit var durationList: List<Long>
    // 语音结束时间
    private lateinit var endTimeList: List<Long>
    // 语音地址List
    private lateinit var audioDecodePaths: List<String>
    // 视频相关文件夹
    private lateinit var pathBgmDecodeDir: String
    private lateinit var pathBgmRecordSyncDir: String
    private lateinit var pathBgmRecordDecodeSyncDir: String
    private lateinit var decodeBgmPath: String
    private lateinit var decodeAsyncBgmPath: String     // 合成后新的背景音乐地址
    private lateinit var encodeAudioWithBgmPath: String // 混合人声和背景音后生成的文件地址
    private lateinit var mixVideoPath: String           // 混合视频后的地址
    private lateinit var pathVideoMixinDir: String

    /**
     * A single worker thread, so no two stage tasks ever run at the same time.
     */
    private val pausableThreadPool = PausableThreadPool(1)

    private val TAG = MixinVideoUtil::class.java.simpleName
    private var mixinVideoCallBack: MixinVideoCallBack? = null

    fun initParams(
        videoId: String,
        bgmPath: String,
        videoPath: String,
        durationList: List<Long>,
        endTimeList: List<Long>,
        audioDecodePaths: List<String>,
        pathBgmDecodeDir: String,
        pathBgmRecordSyncDir: String,
        pathBgmRecordDecodeSyncDir: String,
        pathVideoMixinDir: String
    ): MixinVideoUtil {
        this.videoId = videoId
        this.bgmPath = bgmPath
        this.videoPath = videoPath
        this.durationList = durationList
        this.endTimeList = endTimeList
        this.audioDecodePaths = audioDecodePaths
        this.pathBgmDecodeDir = pathBgmDecodeDir
        this.pathBgmRecordSyncDir = pathBgmRecordSyncDir
        this.pathBgmRecordDecodeSyncDir = pathBgmRecordDecodeSyncDir
        this.pathVideoMixinDir = pathVideoMixinDir
        // Returns the singleton for chaining; INSTANCE is non-null here because an instance can
        // only come from getInstance.
        return INSTANCE!!
    }

    fun setComposeCallBack(callback: MixinVideoCallBack): MixinVideoUtil {
        this.mixinVideoCallBack = callback
        return INSTANCE!!
    }

    /**
     * Only queues START_MIX_IN, so the first stage starts when the handler processes it, not
     * during this call.
     */
    fun startMixin() {
        var message = Message.obtain()
        message.what = HandlerMessage.START_MIX_IN.value
        mixinHandler.sendMessage(message)
    }

    /**
     * 对背景音乐解码
     */
    private fun decodeBgmAudio(fileName: String, localPath: String) {
        // An empty path returns without calling onError, so the pipeline stalls with no result and
        // no error.
        if (TextUtils.isEmpty(localPath)) {
            return
        }
        pausableThreadPool.execute {
            // doDecode returns null on any exception, and the elvis branch then reports the error
            // and ends the task without posting the next message.
            decodeBgmPath = doDecode(fileName, localPath, pathBgmDecodeDir) ?: run {
                mixinVideoCallBack?.onError("decodeBgmAudio failed")
                return@execute
            }
            val message = Message.obtain()
            message.what = HandlerMessage.AUDIO_DECODE_FINISHED.value
            mixinHandler.sendMessage(message)
        }
    }

    /**
     * 将背景音乐与语音按时间合成
     */
    private fun syncAudios() {
        val mixInAccFileDir = File(pathBgmRecordSyncDir)
        if (!mixInAccFileDir.exists()) mixInAccFileDir.mkdirs()
        // The output name is fixed, so each run overwrites the previous composed file in this
        // directory.
        val mixInAccFileName =
            "mixin.mp3"
        val mixInAccFile = File(mixInAccFileDir.absolutePath + "/" + mixInAccFileName)

        val syncAudioNeededs = arrayOf(decodeBgmPath)
        pausableThreadPool.execute  {
            // Places the voice clips onto the decoded music using endTimeList and durationList;
            // the outcome arrives only through the interface below.
            AudioComposer.composeAudio(syncAudioNeededs[0], audioDecodePaths,
                mixInAccFile.absolutePath, false, endTimeList, durationList,
                object : AudioComposer.ComposeAudioInterface {
                    override fun composeSuccess(result: String?) {
                        // A null result throws here, on the composer's thread, and no
                        // AUDIO_SYN_FINISHED message is posted.
                        decodeAsyncBgmPath = result!!
                        val message = Message.obtain()
                        message.what = HandlerMessage.AUDIO_SYN_FINISHED.value
                        mixinHandler.sendMessage(message)
                    }
                    override fun composeFail() {
                        if (null != mixinVideoCallBack) {
                            mixinVideoCallBack!!.onError("composeAudio failed")
                        }
                    }
                })
        }
    }

    private fun encodeAsynAudio() {
        pausableThreadPool.execute {
            // 需要编码的背景音乐
            val encoder = AudioEncoder.createAccEncoder(decodeAsyncBgmPath)
            val audioDecodeDir = File(pathBgmRecordDecodeSyncDir)
            if (!audioDecodeDir.exists()) {
                audioDecodeDir.mkdirs()
            }
            // The directory is concatenated without a separator, so pathBgmRecordDecodeSyncDir
            // must end with '/': "/x/sync/" gives "/x/sync/mixinDecode.aac".
            val audioEncodePath = pathBgmRecordDecodeSyncDir + "mixinDecode.aac"
            // An empty or null return from encodeToFile counts as failure, and
            // encodeAudioWithBgmPath is then left unset.
            if (TextUtils.isEmpty(encoder.encodeToFile(audioEncodePath))) {
                mixinVideoCallBack?.onError("encodeToFile failed")
                return@execute
            }
            encodeAudioWithBgmPath = audioEncodePath
            val message = Message.obtain()
            message.what = HandlerMessage.AUDIO_ENCODE_FINISHED.value
            mixinHandler.sendMessage(message)
        }
    }

    private fun mixinAudioAndVideo() {
        pausableThreadPool.execute {
            // 合并视频与音频
            val videoAudio = VideoAudioMixer(context)
            videoAudio.setListener(object : VideoAudioMixer.VideoAudioMixListener {
                // Sets mixVideoPath from the same directory and name that mux receives, so
                // pathVideoMixinDir must end with '/' to match the real output file.
                override fun mixSuccess() {
                    //合成成功的回调
                    mixVideoPath = pathVideoMixinDir + videoId + "_mix" + ".mp4"
                    // 合成成功后返回文件地址
                    val message = Message().apply {
                        what = HandlerMessage.AUDIO_MIX_VIDIO_FINISHED.value
                    }
                    mixinHandler.sendMessage(message)
                }
                override fun mixFail(error: String?) {
                    //合成失败的回调
                    mixinVideoCallBack?.onError("mix video and audio failed")
                }
            })
            // Arguments are the encoded audio, the source video, the output file name and the
            // output directory.
            videoAudio.mux(
                encodeAudioWithBgmPath, videoPath,
                videoId + "_mix" + ".mp4", pathVideoMixinDir)
        }
    }

    /**
     * Last stage: it reads mixVideoPath, which is set only by mixSuccess just before this message
     * is sent.
     */
    private fun audioMixVideoFinish() {
        mixinVideoCallBack?.onResult(mixVideoPath)
    }

    /**
     * Creates the directory and an empty target file before decoding into it; any exception is
     * printed and turned into a null return.
     */
    private fun doDecode(fileName: String, path: String, saveDirPath: String): String? {
        try {
            val videoDir = File(saveDirPath)
            if (!videoDir.exists()) {
                videoDir.mkdirs()
            }
            val videoPath = videoDir.absolutePath + "/" + fileName

            val videoFile = File(videoPath)
            if (!videoFile.exists()) {
                videoFile.createNewFile()
            }

            //解码
            val audioDecoder = AudioDecoder.createDefualtDecoder(path)
            audioDecoder.decodeToFile(videoFile.absolutePath)
            return videoFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onHandleMessage(msg: Message) {
        // Each finished stage posts the message that starts the next one, and any other message
        // value is ignored.
        when (msg.what) {
            HandlerMessage.START_MIX_IN.value -> {
                // The name keeps its leading slash, so "/sd/bgm/song.mp3" gives "/song.mp3";
                // bgmPath must contain '/', or substring(-1) throws.
                val substringIndex = bgmPath.lastIndexOf('/')
                val fileName = bgmPath.substring(substringIndex)
                decodeBgmAudio(fileName, bgmPath)
            }
            HandlerMessage.AUDIO_DECODE_FINISHED.value -> {
                syncAudios()
            }
            HandlerMessage.AUDIO_SYN_FINISHED.value -> {
                encodeAsynAudio()
            }
            HandlerMessage.AUDIO_ENCODE_FINISHED.value -> {
                mixinAudioAndVideo()
            }
            HandlerMessage.AUDIO_MIX_VIDIO_FINISHED.value -> {
                audioMixVideoFinish()
            }
        }
    }
}
