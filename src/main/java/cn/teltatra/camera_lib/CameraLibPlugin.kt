/*
 * Handles the camera_lib method channel. Each call name in onMethodCall runs one action with the
 * activity's application context or given paths, and answers through Result. registerWith sets up
 * the channel and the native camera view factory, and does nothing when there is no activity.
 * initPlugin keeps a path in instance state, and cleanAudioData hands its arguments to
 * deleteFileWithPrefix.
 */
package cn.teltatra.camera_lib

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.util.Log

import com.aliyun.sys.AlivcSdkCore

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import java.io.File

class CameraLibPlugin @SuppressLint("CheckResult") constructor(private val activity: Activity) : MethodCallHandler {
    private val TAG = "CameraLibPlugin"
    /**
     * Null until initPlugin supplies it; each later initPlugin call replaces it.
     */
    private var localVideoPath: String? = null
    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {

            // The handler is built around an activity, so without one neither the channel nor the
            // view factory is registered.
            if (registrar.activity() == null) {

                return;

            }

            val channel = MethodChannel(registrar.messenger(), "camera_lib")

            // The view registration after this casts the activity to FlutterActivity, so a host
            // activity of any other type throws ClassCastException.
            channel.setMethodCallHandler(CameraLibPlugin(registrar.activity()))

            //注册原生控件
            CameraFlutterPlugin.registerWith(registrar.activity() as FlutterActivity)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when(call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "initSdk" -> {
                AlivcSdkCore.register(activity.applicationContext)
                //设置sdk的log等级
                AlivcSdkCore.setLogLevel(AlivcSdkCore.AlivcLogLevel.AlivcLogDebug)
                result.success(true)
            }
            "getFilterParentPath" -> {
                // This is the same unzip as upZipResource but replies with outputPath instead of
                // true. A missing outputPath makes !! throw, and with no catch here the exception
                // leaves onMethodCall.
                call.argument<String>("outputPath")!!.let {outputPath->
                    Common.unZip(activity.applicationContext, "filter.zip", outputPath, true)
                    result.success(outputPath)
                }

            }
            "initPlugin" -> {
                Log.d(TAG, "init plugin with arguments: ${call.arguments}")
                localVideoPath = call.argument<String>("localVideoPath")!!
                result.success(true)
            }
            "upZipResource"->{
                call.argument<String>("outputPath")!!.let {outputPath->
                    Common.unZip(activity.applicationContext, "filter.zip", outputPath, true)
                    result.success(true)
                }
            }
            "cleanAudioData"->{
                try {
                    // 删除音频目录中以 videoId_ 开头的文件
                    val videoId = call.argument<String>("videoId")
                    val pathAudio = call.argument<String>("pathAudio")
                    // A missing videoId or pathAudio throws at !! and lands in the catch, which
                    // reports error code 1003.
                    deleteFileWithPrefix(videoId!!, pathAudio!!)
                    result.success(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.error("1003", "clean cache file failed", null)
                }
            }
            else -> result.notImplemented()
        }
    }
    /**
     * Removes regular files directly inside fileDirPath whose names start with videoId plus an
     * underscore, and does not enter subdirectories. For videoId 42, 42_a.aac is removed but
     * 420_a.aac and 42.aac stay. Returns false when the path is missing or listFiles gives null or
     * nothing, and true otherwise, even if no file matched.
     */
    private fun deleteFileWithPrefix(videoId: String, fileDirPath: String): Boolean {
        val file: File = File(fileDirPath)
        if (!file.exists()) {
            return false
        }
        val listFiles: Array<out File>? = file.listFiles()
        if (listFiles == null || listFiles.isEmpty()) {
            return false
        }
        for (childFile in listFiles) {
            if (childFile.isFile) {
                val childFileName: String = childFile.name
                if (childFileName.startsWith("${videoId}_")) {
                    childFile.delete()
                }
            }
        }
        return true
    }

}
