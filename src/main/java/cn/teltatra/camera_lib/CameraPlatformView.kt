/*
 * Hosts a camera preview inside a Flutter platform view and lets Dart record clips, apply filters
 * and beauty, and merge clips into one video, all through a per-view method channel. Every request
 * enters through onMethodCall. "startPreview" must come before any recorder command, because it
 * creates the recorder and each recorder call is null-safe and otherwise does nothing.
 * "setRecordPath" must come before "startRecord", which needs the directory. Recorder callbacks
 * post progress back to Dart on the main thread, and composition answers its pending result only
 * when the editor reports completion or an error.
 */
package cn.teltatra.camera_lib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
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
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality
import com.aliyun.svideo.sdk.external.struct.effect.EffectBean
import com.aliyun.svideo.sdk.external.struct.effect.EffectFilter
import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType
import com.aliyun.svideo.sdk.external.struct.recorder.MediaInfo
import com.qu.preview.callback.OnFrameCallBack
import com.qu.preview.callback.OnTextureIdCallBack

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.File

/**
 * The view id is appended to the channel name, so each embedded view gets its own channel.
 */
class CameraPlatformView(context: Context, messenger: BinaryMessenger, id:Int, params:Map<String?,Any?>? ) :PlatformView, MethodChannel.MethodCallHandler {
    private var frameLayout: FrameLayout? = null
    var surfaceView: SurfaceView? = null
    /**
     * Null until "startPreview" builds it, and set back to null by onDestory, so commands sent
     * outside that window are ignored.
     */
    var recorder: AliyunIRecorder? = null;
    var methodChannel: MethodChannel? = null;
    /**
     * The file name from "startRecord" is appended to this string directly, so the path must end
     * with a separator.
     */
    var localVideoDirPath:String? = null;
    private val TAG = "CameraPlatformView"
    /**
     * Survives recorder rebuilds, because initCameraView applies it to each new recorder, so the
     * last camera chosen is kept.
     */
    var currentFacing = CameraType.FRONT;
    /**
     * The recording size is portrait, 720 by 1280; composition later scales the output down to 480
     * by 853, which keeps about the same 9:16 ratio.
     */
    val videoWidth = 720;
    val videoHeight = 1280;
    init {
        val layout = FrameLayout(context)
        val layoutParam = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layout.layoutParams = layoutParam;
        layout.setBackgroundColor(Color.TRANSPARENT);
        this.frameLayout = layout;
        methodChannel = MethodChannel(messenger, "cn.hwwwwh.flutter.plugins/CameraView_Channel_" +id);
        methodChannel!!.setMethodCallHandler(this);
    }

    override fun getView(): View {
        return frameLayout!!;
    }

    /**
     * Releases the recorder's resources but, unlike onDestory, leaves the field set and does not
     * remove the surface.
     */
    override fun dispose() {
        Log.d(TAG, "camera dispose")
        recorder?.destroy();
        frameLayout = null;
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when(methodCall.method) {
            "startRecord"-> {
                // Each argument is unwrapped with !!, so a missing key throws a
                // NullPointerException instead of returning a channel error.
                val videoMaxDuration = methodCall.argument<Int>("maxDuration")!!
                val currentPointId = methodCall.argument<String>("videoId")!!;
                val pointIndex = methodCall.argument<Int>("index")!!;
                val filePath = methodCall.argument<String>("fileName")!!;
                recorder?.setOutputPath(localVideoDirPath + filePath);
                // Deletes earlier clips for the same videoId and index before a retake, so that
                // stale files are not left beside the new one.
                clearCacheVideo(currentPointId, pointIndex);
                // The limit grows with each recording: a limit of Int.MAX_VALUE counts as 0, so a
                // first call with 5000 sets 5000 and a following call with 3000 sets 8000.
                val oldVideoMaxDuration  = recorder?.clipManager?.maxDuration?.takeIf { it < Int.MAX_VALUE } ?: 0
                recorder?.clipManager?.setMaxDuration(videoMaxDuration + oldVideoMaxDuration);
                recorder?.startRecording();
                // Replies as soon as recording has been requested; the recorded length arrives
                // later as "recordProgress" calls.
                result.success(true);
            }
            "stopRecord"-> {
                recorder?.stopRecording();
                result.success(true);
            }
            "startPreview"-> {
                initCameraView();
                recorder?.startPreview();
                result.success(true);
            }
            "onStop" -> {
                onStop();
                result.success(true);
            }
            "onResume" -> {
                onResume();
                result.success(true);
            }
            "switchCamera" -> {
                switchCamera();
                result.success(true);
            }
            "finishRecord" -> {
                recorder?.finishRecording();
                result.success(true);
            }
            "startCompose" -> {
                val outputPath = methodCall.argument<String>("outputPath")!!
                val bgmPath = methodCall.argument<String>("bgmPath")!!;
                val paths = methodCall.argument<List<String>>("paths")!!;
                val durations = methodCall.argument<List<Int>>("durations")!!;
                startCompose(outputPath = outputPath, bgmPath = bgmPath, paths = paths, durations = durations, result = result);
            }
            "setRecordPath" -> {
                localVideoDirPath = methodCall.argument("path")!!;
                result.success(true);
            }
            "setFilter" -> {
                val filterPath = methodCall.argument<String>("path");
                // A null or empty path removes the current filter by applying a filter with no
                // path.
                if (filterPath == null || filterPath.isEmpty()) {
                    recorder?.applyFilter(EffectFilter(null));
                } else {
                    recorder?.applyFilter(EffectFilter(filterPath));
                }
                result.success(true);
            }
            "onDestory" -> {
                onDestory();
                result.success(true);
            }
            "setBeautyLevel" -> {
                val beautyLevel= methodCall.argument<Int>("level")!!;
                // Level 0 turns beauty off; any other level turns it on and passes the same value
                // on as the strength.
                recorder?.setBeautyStatus(beautyLevel != 0);
                recorder?.setBeautyLevel(beautyLevel);
                result.success(true);
            }
            else -> {
                result.notImplemented();
            }
        }
    }
    /**
     * For videoId "a" and index 2 the prefix is "a_2_"; the trailing underscore keeps files of
     * index 20, such as "a_20_x", from matching.
     */
    private fun clearCacheVideo(currentPointId: String, pointIndex: Int) {
        val filePrefix = "${currentPointId}_${pointIndex}_";
        deleteFileWithPrefix(prefix = filePrefix, directory = localVideoDirPath!!)
    }
    /**
     * Returns false when the directory is missing or empty, and true otherwise, even when nothing
     * matched or a delete failed. Only files directly inside the directory are checked, and
     * subdirectories are skipped.
     */
    private fun deleteFileWithPrefix(prefix: String, directory: String): Boolean {
        val file = File(directory)
        if (!file.exists()) return false // 如果目录不存在，直接返回false

        val files = file.listFiles() // 获取目录下的所有文件
        if (files == null || files.isEmpty()) return false

        for (f in files) {
            if (f.isFile && f.name.startsWith(prefix)) {
                f.delete()
            }
        }
        return true
    }

    /**
     * The recorder is kept, so "onResume" can restart the preview on the same surface.
     */
    private fun onStop() {
        recorder?.stopPreview();
        recorder?.stopRecording();
    }
    /**
     * The surface is taken off the layout first; the recorder is then stopped, destroyed and
     * cleared, so a new "startPreview" is needed before recording again.
     */
    private fun onDestory() {
        stopCamera();
        recorder?.stopPreview();
        recorder?.stopRecording();
        recorder?.destroy();
        recorder = null;
    }
    private fun onResume() {
        recorder?.startPreview();
    }
    private fun initCameraView() {
        // After dispose the layout is gone, so nothing is created and the recorder stays as it
        // was.
        if (frameLayout == null) return;
        val context = frameLayout!!.context;
        // A new surface is added on each call and fills the transparent layout.
        surfaceView = SurfaceView(context);
        val layoutParams =  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView?.layoutParams = layoutParams;
        frameLayout?.addView(surfaceView);

        recorder = AliyunRecorderCreator.getRecorderInstance(context);
        val mediaInfo = MediaInfo();
        mediaInfo.videoWidth = videoWidth;
        mediaInfo.videoHeight = videoHeight;
        mediaInfo.videoCodec = VideoCodecs.H264_HARDWARE;
        recorder?.setMediaInfo(mediaInfo);
        recorder?.setVideoQuality(VideoQuality.SD);
        recorder?.setFocusMode(0);
        // The beauty settings that follow start switched off, and stay off until Dart sends
        // "setBeautyLevel".
        recorder?.setCamera(currentFacing)
        recorder?.setBeautyStatus(false)
        recorder?.setBeautyLevel(0);
        recorder?.setRecordCallBack(object: RecordCallback {
            override fun onComplete(validClip: Boolean, clipDuration: Long) {
                Log.d(TAG, "onComplete: $clipDuration")
                // Recorder callbacks may arrive off the main thread, while Flutter channel calls
                // must run on the platform thread, so the call is posted to the main looper.
                mainHandler.post(Runnable {
                    if (methodChannel != null) {
                        // The reported progress is the clip manager's duration limit, not the
                        // length just recorded. The path sent is the last recorded clip, or null
                        // when there is none yet.
                        methodChannel!!.invokeMethod("recordProgress", mapOf("progress" to recorder?.clipManager?.maxDuration, "path" to recorder?.clipManager?.videoPathList?.lastOrNull()));
                    }
                })
            }

            override fun onFinish(outputPath: String?) {
                Log.d(TAG, "onFinish: $outputPath")
            }

            override fun onInitReady() {
                // nothing to do
            }

            override fun onMaxDuration() {
                Log.d(TAG, "onMaxDuration")
            }

            // Uses the same method name as onComplete but sends only the "progress" key, with no
            // "path".
            override fun onProgress(duration: Long) {
                Log.d(TAG, "onProgress $duration")
                mainHandler.post(Runnable {
                    if (methodChannel != null) {
                        methodChannel!!.invokeMethod("recordProgress", mapOf("progress" to duration));
                    }
                })
            }

            override fun onError(errorCode: Int) {
                // nothing to do
            }

            override fun onDrawReady() {
                // nothing to do
            }

            override fun onPictureBack(bitmap: Bitmap?) {
                // nothing to do
            }

            override fun onPictureDataBack(data: ByteArray?) {
                // nothing to do
            }
        })

        // The frame and texture hooks only pass data through: frames are ignored, no preview size
        // is chosen, and texture ids are returned unchanged, so no extra rendering is added.
        recorder?.setOnFrameCallback(object: OnFrameCallBack {
            override fun openFailed() {
                // nothing to do
            }

            override fun onChoosePreviewSize(
                supportedPreviewSizes: List<Camera.Size>,
                preferredPreviewSizeForVideo: Camera.Size
            ): Camera.Size? {
                // nothing to do
                return null;
            }

            override fun onFrameBack(bytes: ByteArray, width: Int, height: Int, info: Camera.CameraInfo) {
                // nothing to do
            }

        })
        recorder?.setOnTextureIdCallback(object: OnTextureIdCallBack {
            override fun onScaledIdBack(scaledId: Int, textureWidth: Int, textureHeight: Int, matrix: FloatArray?): Int {
                // nothing to do
                return scaledId;
            }

            override fun onTextureDestroyed() {
                // nothing to do
            }

            override fun onTextureIdBack(textureId: Int, textureWidth: Int, textureHeight: Int, matrix: FloatArray?): Int {
                // nothing to do
                return textureId;
            }

        })
        // The display surface is attached last, after every callback has been registered.
        recorder?.setDisplayView(surfaceView);
    }

    /**
     * Before "startPreview" the recorder is null, so only the facing field flips, and the new
     * value takes effect when the recorder is built.
     */
    private fun switchCamera() {
        recorder?.stopPreview();
        currentFacing = if (currentFacing == CameraType.FRONT) CameraType.BACK else CameraType.FRONT;
        recorder?.setCamera(currentFacing);
        recorder?.startPreview();
    }
    private fun stopCamera() {
        // After dispose there is no layout to remove the surface from, so the surface reference is
        // kept.
        if (frameLayout == null) return;
        frameLayout!!.removeView(surfaceView);
        surfaceView = null;
    }

    /**
     * Shared by the recorder callbacks and the compose callbacks to get back onto the main thread
     * before touching the channel or the result.
     */
    private val mainHandler = Handler(Looper.getMainLooper());
    private fun startCompose(outputPath: String, bgmPath: String, paths: List<String>, durations: List<Int>, result: MethodChannel.Result) {
        // When the lengths differ, nothing is composed and the reply is false, as for a compose
        // error.
        if (paths.size != durations.size) { result.success(false); return; }
        // Uses the layout's context, which is null once dispose has cleared the layout.
        val videoImport = AliyunImportCreator.getImportInstance(frameLayout?.context)
        // Each clip runs from 0 to its matching duration: paths [a, b] with durations [3000, 2000]
        // give a from 0 to 3000 and b from 0 to 2000, in list order.
        paths.forEachIndexed {index, path ->
            videoImport.addMediaClip(AliyunVideoClip.Builder()
                    .source(path)
                    .startTime(0)
                    .endTime(durations[index].toLong())
                    .build());
        }
        // The same parameters are used for the import project and for the compose call below, so
        // both agree on 480 by 853 at 20 frames per second and a bitrate of 500000.
        val videoParam = AliyunVideoParam();
        videoParam.outputWidth = 480;
        videoParam.outputHeight = 853;
        videoParam.videoQuality = VideoQuality.SD;
        videoParam.setFrameRate(20);
        videoParam.setBitrate(500000);
        videoParam.videoCodec = VideoCodecs.H264_HARDWARE;
        videoImport.setVideoParam(videoParam);
        // The importer writes the clip list to a project configuration file; the editor is built
        // from that file, which is why the importer can be released straight away.
        val mConfigPath: String = videoImport.generateProjectConfigure()
        videoImport.release();

        val editor = AliyunEditorFactory.creatAliyunEditor(Uri.fromFile(File(mConfigPath)), object : EditorCallBack(){
            override fun onDataReady() {
                // nothing
            }

            override fun onPlayProgress(playTime: Long, streamPlayTime: Long) {
                // nothing
            }

            override fun onError(errorCode: Int) {
                // nothing
            }

            override fun onEnd(state: Int) {
                // nothing
            }

            override fun onCustomRender(srcTextureID: Int, width: Int, height: Int): Int {
                return srcTextureID;
            }

            override fun onTextureRender(srcTextureID: Int, width: Int, height: Int): Int {
                return srcTextureID;
            }

        });
        // No view is passed, so the editor composes without showing a preview.
        editor.init(null, frameLayout?.context);
        val bgm = EffectBean()
        bgm.path = bgmPath
        // The background music comes from bgmPath and is applied to the whole composed output.
        editor.applyMusic(bgm)
        editor.compose(videoParam, outputPath, object : AliyunIComposeCallBack {
            override fun onComposeProgress(progress: Int) {
                Log.d(TAG, "onComposeProgress: $progress")
            }

            override fun onComposeCompleted() {
                Log.d(TAG, "onComposeCompleted")
                mainHandler.post(Runnable {
                    // The result is answered only once, from the compose callback, and always on
                    // the main thread, after the editor is released. An error is reported as false
                    // rather than as a channel error.
                    editor.onDestroy();
                    result.success(true);
                })
            }

            override fun onComposeError(errorCode: Int) {
                Log.d(TAG, "onComposeError: $errorCode")
                mainHandler.post(Runnable {
                    editor.onDestroy();
                    result.success(false);
                })
            }
        })
    }
}
