/*
 * A Flutter platform view that shows an Aliyun recorder's camera preview in a SurfaceView held by
 * a FrameLayout, and drives recording and video composing through a method channel of its own.
 * Every Dart call enters onMethodCall, which reads the arguments and hands off to a private
 * helper. "create" has to come first, because it builds the recorder that the preview, camera,
 * beauty, filter and record helpers reach through null-safe calls. Recorder progress goes back to
 * Dart as "recordUpdate" calls posted to the main thread. startCompose turns a list of clip files
 * into one output video, and onDestroy frees the recorder.
 */
package com.teltatra.flutter_ali_camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.aliyun.editor.EditorCallBack
import com.aliyun.qupai.editor.AliyunIComposeCallBack
import com.aliyun.qupai.editor.impl.AliyunEditorFactory
import com.aliyun.qupai.import_core.AliyunImportCreator
import com.aliyun.recorder.AliyunRecorderCreator
import com.aliyun.recorder.supply.AliyunIRecorder
import com.aliyun.recorder.supply.RecordCallback
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoClip
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam
import com.aliyun.svideo.sdk.external.struct.common.VideoDisplayMode
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality
import com.aliyun.svideo.sdk.external.struct.effect.EffectBean
import com.aliyun.svideo.sdk.external.struct.effect.EffectFilter
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType
import com.aliyun.svideo.sdk.external.struct.recorder.MediaInfo

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.File

/**
 * One instance exists per platform-view id, and the id goes into the channel name, so each view
 * gets its own channel.
 */
class AliCameraView(private val context: Context, private val binaryMessenger: BinaryMessenger, id: Int, param: Any?) : PlatformView, MethodChannel.MethodCallHandler {
    val TAG = "AliCameraView"
    /**
     * Recorder and editor callbacks post their channel calls and Result replies through this
     * handler, so they reach Flutter on the main thread whichever thread the callback ran on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    var surfaceView: SurfaceView? = null
    private var methodChannel: MethodChannel? = null
    private var recorder: AliyunIRecorder? = null

    var frameLayout: FrameLayout? = null

    /**
     * The SurfaceView sits inside the FrameLayout that Flutter displays, and setUpCameraView later
     * hands that same surface to the recorder as its display view.
     */
    init {
        frameLayout = FrameLayout(context)
        frameLayout?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        surfaceView = SurfaceView(context)
        surfaceView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        frameLayout?.addView(surfaceView!!)

        methodChannel = MethodChannel(binaryMessenger, "com.teltatra.cameraLib/camera_view_$id")
        methodChannel?.setMethodCallHandler(this)
    }

    /**
     * The layout is built in init and cleared by dispose, so this is only valid before dispose.
     */
    override fun getView(): View {
        return frameLayout!!
    }

    /**
     * Only the views are dropped here; the recorder is released by the "onDestroy" channel call
     * alone.
     */
    override fun dispose() {
        if (frameLayout != null) {
            frameLayout?.removeView(surfaceView)
            frameLayout = null
        }
        if (surfaceView != null) {
            surfaceView = null
        }
    }

    /**
     * Required arguments are read with !!, so a missing one throws out of the handler instead of
     * replying. "startRecord" and "startCompose" take the Result and reply themselves; compose
     * replies later, from its callbacks.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "create" -> {
                val recordOption = call.argument<Map<String, Any?>>("recordOption")!!
                // Replies false when setup failed; setUpCameraView logs the error.
                result.success(setUpCameraView(recordOption))
            }
            "startPreview" -> {
                startPreview()
                result.success(true)
            }
            "stopPreview" -> {
                stopPreview()
                result.success(true)
            }
            "switchCamera" -> {
                switchCamera()
                result.success(true)
            }
            "onDestroy" -> {
                onDestroy()
                result.success(true)
            }
            "startRecord" -> {
                val max = call.argument<Int>("max")!!
                val recordPath = call.argument<String>("recordPath")!!
                startRecord(max, recordPath, result)
            }
            "setBeauty" -> {
                val level = call.argument<Int>("level")!!
                setBeauty(level)
                result.success(true)
            }
            "setFilter" -> {
                val path = call.argument<String>("path")!!
                setFilter(path)
                result.success(true)
            }
            "startCompose" -> {
                val outputPath = call.argument<String>("outputPath")!!
                val bgmPath = call.argument<String?>("bgmPath")
                val paths = call.argument<List<String>>("paths")!!
                val durations = call.argument<List<Int>>("durations")!!
                val composeOption = call.argument<Map<String, Any?>>("composeOption")!!
                startCompose(outputPath, bgmPath, paths, durations, composeOption, result)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Every option key is optional, and an absent key keeps the MediaInfo or recorder default.
     * Each value is cast to Int, so a value of another type throws, and the catch turns that into
     * a false reply.
     */
    private fun setUpCameraView(recordOption: Map<String, Any?>): Boolean {
        try {
            recorder = AliyunRecorderCreator.getRecorderInstance(context)
            val info = MediaInfo()

            if (recordOption.containsKey("videoWidth")) {
                info.videoWidth = recordOption["videoWidth"] as Int
            }
            if (recordOption.containsKey("videoHeight")) {
                info.videoHeight = recordOption["videoHeight"] as Int
            }
            if (recordOption.containsKey("videoCodecs")) {
                info.videoCodec = VideoCodecs.getInstanceByValue(recordOption["videoCodecs"] as Int)
            }
            if (recordOption.containsKey("fps")) {
                info.fps = recordOption["fps"] as Int
            }
            if (recordOption.containsKey("crf")) {
                info.crf = recordOption["crf"] as Int
            }
            if (recordOption.containsKey("encoderFps")) {
                info.encoderFps = recordOption["encoderFps"] as Int
            }

            recorder?.setMediaInfo(info)

            if (recordOption.containsKey("quality")) {
                // quality is an ordinal into VideoQuality; an out-of-range index throws and ends
                // setup early, which is logged and replied as false.
                recorder?.setVideoQuality(VideoQuality.values()[(recordOption["quality"] as Int)])
            }

            if (recordOption.containsKey("videoBitrate")) {
                recorder?.setVideoBitrate(recordOption["videoBitrate"] as Int)
            }
            if (recordOption.containsKey("gop")) {
                recorder?.setGop(recordOption["gop"] as Int)
            }

            // Whatever options were given, each new recorder starts on the front camera with
            // beauty off; setBeauty can turn beauty on later.
            recorder?.setFocusMode(0)
            recorder?.setCamera(CameraType.FRONT)
            recorder?.setBeautyStatus(false)
            recorder?.setBeautyLevel(0)

            // Of these callbacks, only onProgress and onComplete send anything to Dart, both as
            // "recordUpdate".
            recorder?.setRecordCallBack(object : RecordCallback {
                override fun onInitReady() {

                }

                override fun onDrawReady() {

                }

                override fun onPictureBack(bitmap: Bitmap?) {

                }

                override fun onPictureDataBack(data: ByteArray?) {

                }

                override fun onProgress(duration: Long) {
                    mainHandler.post {
                        methodChannel?.invokeMethod("recordUpdate", mapOf("progress" to duration))
                    }
                }

                override fun onMaxDuration() {

                }

                override fun onError(error: Int) {

                }

                override fun onFinish(outputPath: String?) {

                }

                override fun onComplete(validClip: Boolean, clipDuration: Long) {
                    mainHandler.post {
                        // Reports the clip manager's running limit as progress and the path of the
                        // newest clip, or null when there is none yet.
                        methodChannel?.invokeMethod("recordUpdate", mapOf("progress" to recorder?.clipManager?.maxDuration, "path" to recorder?.clipManager?.videoPathList?.lastOrNull()))
                    }
                }
            })

            // The display surface is attached after all the settings. Preview begins only on a
            // later "startPreview" call.
            recorder?.setDisplayView(surfaceView)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "set up camera error $e")
            return false
        }
    }

    private fun startPreview() {
        recorder?.startPreview()
    }

    private fun stopPreview() {
        recorder?.stopPreview()
    }

    private fun switchCamera() {
        recorder?.switchCamera()
    }

    /**
     * A level of 0 turns beauty off. Any other level, for example 3, turns beauty on and sets the
     * level to 3.
     */
    private fun setBeauty(level: Int) {
        recorder?.setBeautyStatus(level != 0)
        recorder?.setBeautyLevel(level)
    }

    /**
     * An empty path clears the filter by applying an EffectFilter built with a null path.
     */
    private fun setFilter(path: String) {
        if (path.isEmpty()) {
            recorder?.applyFilter(EffectFilter(null))
        } else {
            recorder?.applyFilter(EffectFilter(path))
        }
    }

    /**
     * The clip manager's limit grows by max on each call, so every new clip gets max more room on
     * top of what is already allowed. A limit at or above Int.MAX_VALUE counts as unset and is
     * treated as 0. For example, with an unset limit a max of 15000 gives 15000, and a second call
     * with 15000 raises it to 30000. Success is replied as soon as recording starts; the finished
     * clip is reported later through onComplete.
     */
    private fun startRecord(max: Int, recordPath: String, result: MethodChannel.Result) {
        try {
            recorder?.setOutputPath(recordPath)
            // With no recorder, the !! throws here and the catch replies with error "1001".
            var maxDuration = recorder?.clipManager?.maxDuration!!
            if (maxDuration >= Int.MAX_VALUE) {
                maxDuration = 0
            }
            recorder?.clipManager?.setMaxDuration(max + maxDuration)
            recorder?.startRecording()
            result.success(true)
        } catch (e: Exception) {
            result.error("1001", e.message, null)
        }
    }

    /**
     * paths and durations run in parallel, and each clip is cut from 0 to its matching duration.
     * If durations is shorter than paths, the index lookup throws and the catch replies with error
     * "1002".
     */
    private fun startCompose(outputPath: String, bgmPath: String?, paths: List<String>, durations: List<Int>, outputOption: Map<String, Any?>, result: MethodChannel.Result) {
        try {
            val importor = AliyunImportCreator.getImportInstance(context)

            for ((i, s) in paths.withIndex()) {
                importor.addMediaClip(AliyunVideoClip.Builder().source(s).startTime(0).endTime(durations[i].toLong()).build())
            }

            val param = AliyunVideoParam()
            if (outputOption.containsKey("outputWidth")) {
                param.outputWidth = outputOption["outputWidth"] as Int
            }
            if (outputOption.containsKey("outputHeight")) {
                param.outputHeight = outputOption["outputHeight"] as Int
            }
            if (outputOption.containsKey("frameRate")) {
                param.frameRate = outputOption["frameRate"] as Int
            }
            if (outputOption.containsKey("crf")) {
                param.crf = outputOption["crf"] as Int
            }
            if (outputOption.containsKey("gop")) {
                param.gop = outputOption["gop"] as Int
            }
            if (outputOption.containsKey("bitrate")) {
                param.bitrate = outputOption["bitrate"] as Int
            }
            if (outputOption.containsKey("scaleRate")) {
                // A Dart double arrives here as a Double, so it is cast to Double and then
                // narrowed to Float.
                param.scaleRate = (outputOption["scaleRate"] as Double).toFloat()
            }
            if (outputOption.containsKey("videoCodecs")) {
                param.videoCodec = VideoCodecs.getInstanceByValue(outputOption["videoCodecs"] as Int)
            }
            if (outputOption.containsKey("quality")) {
                // quality and scaleMode are ordinals into their enums, and an index out of range
                // throws into the catch.
                param.videoQuality = VideoQuality.values()[outputOption["quality"] as Int]
            }
            if (outputOption.containsKey("scaleMode")) {
                param.scaleMode = VideoDisplayMode.values()[outputOption["scaleMode"] as Int]
            }

            importor.videoParam = param
            // The importer writes a project configuration from the clips and param, and only the
            // file path is needed after that, so the importer is released at once. The editor then
            // opens that file through a file Uri.
            val projectPath = importor.generateProjectConfigure()
            importor.release()

            //创建editor对象
            val editor = AliyunEditorFactory.creatAliyunEditor(Uri.fromFile(File(projectPath)), object : EditorCallBack() {
                override fun onCustomRender(srcTextureID: Int, width: Int, height: Int): Int {
                    return srcTextureID
                }

                override fun onPlayProgress(playTime: Long, streamPlayTime: Long) {

                }

                override fun onError(errorCode: Int) {

                }

                override fun onEnd(state: Int) {

                }

                override fun onDataReady() {

                }

                override fun onTextureRender(srcTextureID: Int, width: Int, height: Int): Int {
                    return srcTextureID
                }

            })
            //init
            editor.init(null, frameLayout?.context);

            // Background music is applied only when a bgmPath was sent.
            if (bgmPath != null) {
                val bean = EffectBean()
                bean.path = bgmPath
                editor.applyMusic(bean)
            }

            //合成输出视频
            editor.compose(param, outputPath, object : AliyunIComposeCallBack {
                override fun onComposeError(errorCode: Int) {
                    Log.d(TAG, "onComposeError: $errorCode")
                    mainHandler.post {
                        editor.onDestroy()
                        result.success(false)
                    }
                }

                override fun onComposeProgress(progress: Int) {
                    Log.d(TAG, "onComposeProgress: $progress")
                }

                override fun onComposeCompleted() {
                    Log.d(TAG, "onComposeCompleted")
                    mainHandler.post {
                        editor.onDestroy()
                        result.success(true)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            result.error("1002", e.message, null)
        }
    }

    /**
     * Preview and recording are stopped before the recorder is destroyed. The field is then
     * nulled, so the null-safe helpers do nothing until a new "create" and a repeated call here
     * does nothing.
     */
    private fun onDestroy() {
        if (recorder != null) {
            recorder?.stopPreview()
            recorder?.stopRecording()
            recorder?.destroy()
            recorder = null
        }
    }
}
