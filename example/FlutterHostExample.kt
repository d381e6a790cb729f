package example

import android.media.MediaFormat
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import cn.teltatra.camera_lib.CameraLibPlugin
import cn.teltatra.dubbing_lib.DubbingLibPlugin
import cn.teltatra.speech_plugin.SpeechPlugin
import com.teltatra.amap_location.AmapLocationPlugin
import com.teltatra.flutter_ali_camera.FlutterAliCameraPlugin
import io.flutter.app.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.HostMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.math.BigDecimal

/**
 * Plays the Flutter engine: attaches the plugins as Flutter does, then sends the calls of a calls
 * file (-Dcalls, default example/calls.jsonl) and prints every reply and every call invoked back.
 * Run: mvn -q test -Dtest=FlutterHostExample -Dcalls=<file>
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {

    @Test
    fun run() {
        val host = FlutterHost()
        val invoked = mutableListOf<String>()
        // Replaces the host's own listener, so host.invoked stays empty here; only method names
        // are kept for await.
        host.activity.messenger.listener = HostMessenger.Listener { channel, call ->
            invoked.add(call.method)
            println("<- $channel.${call.method} ${call.arguments}")
        }
        // One JSON object per line: either a view to create (view, id, args) or a call (channel,
        // method, args, optional await and waitMs). Blank lines are skipped.
        File(System.getProperty("calls") ?: "example/calls.jsonl").forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val json = JSON.parseObject(line)
            // fastjson's values are converted to what a plugin would get from Flutter, so plugins
            // see the same types.
            val args = plain(json["args"])
            val waitMs = json.getLong("waitMs") ?: 2000L
            if (json.containsKey("view")) {
                host.createView(json.getString("view"), json.getIntValue("id"), args)
                println("view ${json.getString("view")} #${json.getIntValue("id")} created")
                return@forEachLine
            }
            val channel = json.getString("channel")
            val method = json.getString("method")
            val await = json.getString("await")
            val reply = host.call(channel, method, args)
            // With await, the wait ends when the plugin invokes that method back, not when it
            // replies; without it, the wait ends at the reply.
            host.waitUntil(waitMs) { if (await == null) reply.text != null else await in invoked }
            println("$channel.$method -> ${reply.text ?: "no reply"}")
            // Cleared after each line, so an earlier step's invocation can't satisfy the next
            // step's await.
            invoked.clear()
        }
    }

    /** What Flutter's codec hands a plugin: maps, lists, strings, Integer or Long, Double. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.entries.associate { it.key to plain(it.value) }
        is JSONArray -> value.map { plain(it) }
        is BigDecimal -> value.toDouble()
        else -> value
    }
}

/** The host side that the example and the tests share: the activity, the attached plugins, calls. */
class FlutterHost {
    /**
     * setup() takes the activity through create, start and resume before any plugin attaches.
     */
    val activity: FlutterActivity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
    val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, activity.messenger, activity.viewRegistry)
    val amapLocation = AmapLocationPlugin()
    val aliCamera = FlutterAliCameraPlugin()
    /** Every call that a plugin invoked back, unless a listener of one's own replaces this. */
    val invoked = mutableListOf<MethodCall>()

    /**
     * The encoder is registered and the listener set before the plugins attach, so a codec made or
     * a call invoked during attach is already covered.
     */
    init {
        // A phone's AAC encoder takes one frame (1024 stereo 16-bit samples) at a time; Robolectric's
        // pass-through codec is told the same size.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        activity.messenger.listener = HostMessenger.Listener { _, call -> invoked.add(call) }
        amapLocation.onAttachedToEngine(binding)
        aliCamera.onAttachedToEngine(binding)
        // Plugins with registerWith each get a registrar keyed by their class name; the ones above
        // attach through the binding instead.
        CameraLibPlugin.registerWith(activity.registrarFor("cn.teltatra.camera_lib.CameraLibPlugin"))
        DubbingLibPlugin.registerWith(activity.registrarFor("cn.teltatra.dubbing_lib.DubbingLibPlugin"))
        SpeechPlugin.registerWith(activity.registrarFor("cn.teltatra.speech_plugin.SpeechPlugin"))
    }

    fun createView(type: String, id: Int, args: Any?) = activity.viewRegistry.createView(activity, type, id, args)

    /** Keeps the main looper running until done() holds or ms have passed. */
    fun waitUntil(ms: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        // do-while, so done() is checked at least once even when ms is 0.
        do {
            // Plugins that answer through the main looper only do so while it is idled here; the
            // sleep gives their background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
    }

    /** Sends the call; the reply's text is set once the plugin answers. */
    fun call(channel: String, method: String, args: Any? = null): Reply {
        val reply = Reply()
        activity.messenger.call(channel, method, args, reply)
        return reply
    }

    /**
     * Plugins may answer on another thread while waitUntil reads on the test thread, so the fields
     * are volatile. text is written last, so once it is non-null, value and code are set.
     */
    class Reply : MethodChannel.Result {
        @Volatile var text: String? = null
        @Volatile var value: Any? = null
        @Volatile var code: String? = null

        override fun success(result: Any?) {
            value = result
            text = "success $result"
        }

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            code = errorCode
            text = "error $errorCode $errorMessage"
        }

        override fun notImplemented() {
            // value and code stay null.
            text = "notImplemented"
        }
    }
}
