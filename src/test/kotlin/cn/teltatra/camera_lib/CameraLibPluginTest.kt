/*
 * Drives the camera_lib plugin through a FlutterHost on two channels: "camera_lib" for SDK setup,
 * filter unzipping and audio cleanup, and the channel of platform view 5 for preview, recording,
 * filter, beauty and compose. Each test gets a fresh host from attach. The preview must start
 * before a recorder exists, and recording needs a record path first, which recordingView sets up
 * in that order. Finished takes come back as invoked calls whose arguments carry progress and
 * path. Compose replies only later, so those tests wait on the host before asserting.
 */
package cn.teltatra.camera_lib

import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import com.aliyun.qupai.editor.impl.AliyunEditorFactory
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType
import com.aliyun.sys.AlivcSdkCore
import example.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraLibPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var host: FlutterHost
    /**
     * The suffix 5 matches the view id that view() passes to createView, so calls on this channel
     * reach that view.
     */
    private val channel = "cn.hwwwwh.flutter.plugins/CameraView_Channel_5"

    @Before
    fun attach() {
        host = FlutterHost()
    }

    private fun view() = host.createView("cn.hwwwwh.flutter.plugins/CameraView", 5, emptyMap<String, Any>()) as CameraPlatformView

    /**
     * The path ends in "/" because startRecord's output is this path followed directly by
     * fileName, as the outputPath check shows.
     */
    private fun recordingView(): Pair<CameraPlatformView, File> {
        val v = view()
        val dir = tmp.newFolder("videos")
        host.call(channel, "startPreview")
        assertEquals(true, host.call(channel, "setRecordPath", mapOf("path" to "$dir/")).value)
        return v to dir
    }

    /**
     * Sends one take with the given limit in ms; videoId and index decide which earlier takes in
     * the folder are cleared.
     */
    private fun record(fileName: String, max: Int = 5000) =
        host.call(channel, "startRecord", mapOf("maxDuration" to max, "videoId" to "7", "index" to 1, "fileName" to fileName))

    @Test
    fun sdkAndPluginReplies() {
        assertEquals("Android 15", host.call("camera_lib", "getPlatformVersion").value)
        assertEquals(true, host.call("camera_lib", "initSdk").value)
        // assertSame checks that the very application context is registered, not the activity.
        assertSame(host.activity.applicationContext, AlivcSdkCore.registeredContext)
        assertEquals(true, host.call("camera_lib", "initPlugin", mapOf("localVideoPath" to "/v")).value)
    }

    @Test
    fun filterZipIsUnpacked() {
        // The "new" folder does not exist yet, so upZipResource has to create the whole output
        // path.
        val out = File(tmp.root, "new/filters").path
        assertEquals(true, host.call("camera_lib", "upZipResource", mapOf("outputPath" to out)).value)
        assertTrue(File(out, "filter/warm/config.json").isFile)
        assertTrue(File(out, "filter/cool/config.json").isFile)
        assertEquals(out, host.call("camera_lib", "getFilterParentPath", mapOf("outputPath" to out)).value)
    }

    @Test
    fun cleanAudioDataDeletesOnlyThatVideosFiles() {
        val dir = tmp.newFolder("audio")
        listOf("7_a", "7_b", "17_a").forEach { File(dir, it).createNewFile() }
        // Without videoId the call replies code "1003" and deletes nothing.
        assertEquals("1003", host.call("camera_lib", "cleanAudioData", mapOf("pathAudio" to dir.path)).code)
        assertEquals(3, dir.list()!!.size)
        // Only names starting with "7_" are removed, so "17_a" survives even though it contains
        // "7_a".
        assertEquals(true, host.call("camera_lib", "cleanAudioData", mapOf("videoId" to "7", "pathAudio" to dir.path)).value)
        assertEquals(listOf("17_a"), dir.list()!!.toList())
    }

    @Test
    fun previewLifecycle() {
        val v = view()
        host.call(channel, "startPreview")
        val recorder = v.recorder!!
        assertTrue((v.view as FrameLayout).getChildAt(0) is SurfaceView)
        assertTrue(recorder.previewing)
        host.call(channel, "switchCamera")
        // One switch from the starting camera leaves the recorder on BACK.
        assertEquals(CameraType.BACK, recorder.camera)
        host.call(channel, "onStop")
        assertFalse(recorder.previewing)
        host.call(channel, "onResume")
        assertTrue(recorder.previewing)
        // onDestory, spelled as the channel expects, removes the surface, destroys the recorder
        // and clears the reference.
        host.call(channel, "onDestory")
        assertEquals(0, (v.view as FrameLayout).childCount)
        assertTrue(recorder.destroyed)
        assertNull(v.recorder)
        // Without a recorder the recorder calls are skipped and the reply still comes.
        host.call(channel, "setRecordPath", mapOf("path" to tmp.root.path + "/"))
        assertEquals(true, record("7_1_late.mp4").value)
    }

    @Test
    fun startRecordClearsEarlierTakesAndAddsToTheLimit() {
        val (v, dir) = recordingView()
        listOf("7_1_old.mp4", "7_12_x.mp4", "17_1_y.mp4").forEach { File(dir, it).createNewFile() }
        // "7_1_old.mp4" is removed because it starts with "7_1_"; "7_12_x.mp4" and "17_1_y.mp4" do
        // not, so they stay.
        assertEquals(true, record("7_1_new.mp4").value)
        assertEquals(setOf("7_12_x.mp4", "17_1_y.mp4", "7_1_new.mp4"), dir.list()!!.toSet())
        assertEquals("$dir/7_1_new.mp4", v.recorder!!.outputPath)
        assertEquals(5000, v.recorder!!.clipManager.maxDuration)
        // A startRecord without maxDuration, index or fileName replies code "error".
        assertEquals("error", host.call(channel, "startRecord", mapOf("videoId" to "7")).code)
        host.call(channel, "stopRecord")
        assertEquals(listOf("$dir/7_1_new.mp4"), v.recorder!!.clipManager.videoPathList)
        assertEquals(true, record("7_1_next.mp4", max = 3000).value)
        // The limit accumulates across takes: 5000 + 3000 = 8000.
        assertEquals(8000, v.recorder!!.clipManager.maxDuration)
        host.call(channel, "stopRecord")
        // Waits up to 2000 ms for two path-carrying reports, one per stopped take.
        host.waitUntil(2000) { host.invoked.count { it.argument<String>("path") != null } == 2 }
        assertEquals(listOf("$dir/7_1_new.mp4", "$dir/7_1_next.mp4"), v.recorder!!.clipManager.videoPathList)
        // The last report pairs progress 8000, equal to the summed limit, with the newest take's
        // path.
        assertEquals(mapOf("progress" to 8000, "path" to "$dir/7_1_next.mp4"), host.invoked.last { it.argument<String>("path") != null }.arguments)
    }

    @Test
    fun anInvalidFirstClipIsReportedWithoutAPath() {
        val (v, _) = recordingView()
        // Calls the recorder's callback directly, as if the SDK finished an invalid clip of
        // duration 0.
        v.recorder!!.callback.onComplete(false, 0)
        // The report is posted to the main looper, so the looper has to run before checking.
        shadowOf(Looper.getMainLooper()).idle()
        // An invalid first clip gives exactly one report: progress Int.MAX_VALUE with a null path.
        assertEquals(mapOf("progress" to Int.MAX_VALUE, "path" to null), host.invoked.single().arguments)
    }

    @Test
    fun filterAndBeauty() {
        val v = view()
        host.call(channel, "startPreview")
        host.call(channel, "setFilter", mapOf("path" to "/filters/warm"))
        assertEquals("/filters/warm", v.recorder!!.filter.path)
        // An empty path clears the filter instead of setting one.
        host.call(channel, "setFilter", mapOf("path" to ""))
        assertNull(v.recorder!!.filter.path)
        // Level 3 turns beauty on, and level 0 turns it off.
        host.call(channel, "setBeautyLevel", mapOf("level" to 3))
        assertTrue(v.recorder!!.beautyStatus)
        host.call(channel, "setBeautyLevel", mapOf("level" to 0))
        assertFalse(v.recorder!!.beautyStatus)
    }

    @Test
    fun composeRepliesTrueWhenDoneAndFalseOnAMissingClip() {
        val (_, dir) = recordingView()
        record("7_1_a.mp4")
        host.call(channel, "stopRecord")
        val bgm = tmp.newFile("bgm.wav").path
        val out = File(tmp.root, "out.mp4")
        // Snapshot of the live editors; compose must release every editor it opens, on success and
        // on failure.
        val editors = AliyunEditorFactory.liveEditors
        // Waits up to 2000 ms for the reply, since startCompose answers only when composing ends.
        fun compose(clip: String) = host.call(channel, "startCompose",
            mapOf("outputPath" to out.path, "bgmPath" to bgm, "paths" to listOf(clip), "durations" to listOf(1200)))
            .also { r -> host.waitUntil(2000) { r.text != null } }.value
        assertEquals(true, compose("$dir/7_1_a.mp4"))
        // The output lists the clip tab-separated with start 0 and the given 1200 duration, plus a
        // music line with the bgm path.
        assertTrue(out.readText().contains("clip\t$dir/7_1_a.mp4\t0\t1200"))
        assertTrue(out.readText().contains("music\t$bgm"))
        // A missing clip ends the compose with false, not with an error code.
        assertEquals(false, compose("$dir/missing.mp4"))
        assertEquals(editors, AliyunEditorFactory.liveEditors)
    }
}
