/*
 * Bridges Flutter method calls to Android work: it reports the OS version, adds the
 * immersive-sticky UI flag, and starts audio mixing or video/audio muxing. The mixing branches
 * keep the Flutter Result in a callback, which answers it on the UI thread through the activity.
 * Video muxing runs on the plugin's PausableThreadPool, so the branch returns before the work
 * ends. Registration happens only when the registrar provides an activity.
 */
package cn.teltatra.dubbing_lib

import android.app.Activity
import android.os.Build
import android.view.View
import cn.teltatra.dubbing_lib.util.MixinPaintedCallBack
import cn.teltatra.dubbing_lib.util.MixinPaintedUtil
import cn.teltatra.dubbing_lib.util.Mp4ParserMixer
import cn.teltatra.dubbing_lib.util.PausableThreadPool
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class DubbingLibPlugin(private val activity: Activity) : MethodCallHandler {

    /**
     * Created with argument 1 and used by every mixinVideoAndAudio call on this plugin instance.
     */
    private val pausableThreadPool = PausableThreadPool(1)

    /**
     * Each branch either answers the Result at once or hands it to a callback that answers it
     * later, and unknown method names reach notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) = when (call.method) {
        "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
        "setExtraFullScreen" -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // ORs the flag into the current flags so other visibility flags stay set; below
                // KitKat nothing changes, but the call still succeeds.
                activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            result.success(null)
        }
        "mixinAudio" -> {
            try {
                val mixinPaintedUtil = MixinPaintedUtil.getInstance(activity.applicationContext)
                // A missing argument makes `!!` throw, and the catch below reports it as "1005";
                // the codec may decode Dart ints as Integer or Long, so the lists are read as
                // Number and converted with toLong.
                val audioPaths = call.argument<List<String>>("audioPaths")!!
                val bgmPath = call.argument<String>("bgmPath")!!
                val durationList = call.argument<List<Number>>("durationList")!!.map { it.toLong() }
                val endTimeList = call.argument<List<Number>>("endTimeList")!!.map { it.toLong() }
                val decodeDirPath = call.argument<String>("decodeDirPath")!!
                val mixinFilePath = call.argument<String>("mixinFilePath")!!
                val resultPath = call.argument<String>("resultPath")!!

                mixinPaintedUtil.initParams(
                        audioPaths,
                        bgmPath,
                        durationList,
                        endTimeList,
                        decodeDirPath,
                        mixinFilePath,
                        resultPath
                ).setComposeCallBack(object : MixinPaintedCallBack {
                    override fun onError(message: String) {
                        // The reply is posted through runOnUiThread so the Result is answered on
                        // the main thread whichever thread calls back.
                        activity.runOnUiThread {
                            result.error("1005", message, null);
                        }
                    }
                    override fun onResult(resultPath: String) {
                        activity.runOnUiThread {
                            result.success(resultPath);
                        }
                    }
                }).startMixin()
            } catch (e: Exception) {
                // Only exceptions thrown while reading arguments or starting the mix land here;
                // later failures arrive through onError.
                e.printStackTrace()
                result.error("1005", "mixin audio failed", null);
            }
        }

        "mixinVideoAndAudio" -> {
           try {
               // Read up front so a missing path fails here with "1006" instead of on the worker,
               // where the surrounding try would not catch it.
               val resultPath = call.argument<String>("resultPath")!!
               val bgmPath = call.argument<String>("bgmPath")!!
               val videoPath = call.argument<String>("videoPath")!!
               // The task is queued on the pool, so this branch returns at once and the Result is
               // answered from the listener.
               pausableThreadPool.execute {
                   // Each task builds its own mixer with its own listener, so concurrent requests
                   // don't share callback state.
                   val mixinFactory = Mp4ParserMixer(activity.applicationContext)
                   mixinFactory.setListener(object : Mp4ParserMixer.VideoAudioMixListener {
                       override fun mixSuccess() {
                           activity.runOnUiThread {
                               result.success(resultPath);
                           }
                       }

                       override fun mixFail(reason: String?) {
                           activity.runOnUiThread {
                               // A null reason shows up as "error: null".
                               result.error("1005", "error: $reason", null);
                           }
                       }
                   })
                   mixinFactory.muxAudioAndVideo(bgmPath, videoPath, resultPath)
               }
           } catch (e: Exception){
               e.printStackTrace()
               result.error("1006", "mixin video failed", null);
           }

        }

        else -> result.notImplemented()
    }


    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) = if (registrar.activity() == null) {
            // Without an activity the plugin is not registered.
        } else {
            // The Dart side must use the name "dubbing_lib"; the channel lives in the companion,
            // so a later registration replaces the stored reference.
            channel = MethodChannel(registrar.messenger(), "dubbing_lib")
            channel.setMethodCallHandler(DubbingLibPlugin(registrar.activity()))
        }

        private lateinit var channel: MethodChannel

        val CHANNEL_NAME = "cn.hwwwwh.flutter.plugins/DubbingPlugin"
    }
}
