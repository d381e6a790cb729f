/*
 * Tests flutter_ali_camera: attaching registers the application context with AlivcSdkCore, and
 * platform view 4 answers on its own channel. "create" builds a recorder from recordOption;
 * preview, recording, beauty, filter and compose then act on it, and onDestroy drops it. attach
 * builds the view before each test, and the recorder is read from its private field. Finished
 * clips are reported as invoked calls with progress and path, and compose replies only when it
 * ends, so those tests wait.
 */
package com.teltatra.flutter_ali_camera

import android.os.Looper
import com.aliyun.qupai.editor.impl.AliyunEditorFactory
import com.aliyun.recorder.supply.AliyunIRecorder
import com.aliyun.svideo.sdk.external.struct.common.VideoQuality
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType
import com.aliyun.sys.AlivcSdkCore
import example.FlutterHost
import org.junit.Assert.assertEquals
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
class FlutterAliCameraPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var host: FlutterHost
    private lateinit var view: AliCameraView
    private val channel = "com.teltatra.cameraLib/camera_view_4"

    @Before
    fun attach() {
        host = FlutterHost()
        view = host.createView("com.teltatra.cameraLib", 4, null) as AliCameraView
    }

    /**
     * Null before create and after onDestroy.
     */
    private fun recorder() = AliCameraView::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(view) as AliyunIRecorder?

    private fun create(options: Map<String, Any>) = host.call(channel, "create", mapOf("recordOption" to options)).value

    @Test
    fun attachRegistersTheSdkAndAnswers() {
        assertEquals(host.activity.applicationContext, AlivcSdkCore.registeredContext)
        assertEquals("Android 15", host.call("flutter_ali_camera", "getPlatformVersion").value)
    }

    @Test
    fun createAppliesTheRecordOptions() {
        // Quality 2 maps to VideoQuality.LD, and the camera starts on FRONT.
        assertEquals(true, create(mapOf("videoWidth" to 360, "videoHeight" to 640, "fps" to 25, "quality" to 2, "gop" to 5)))
        val r = recorder()!!
        assertEquals(360, r.mediaInfo.videoWidth)
        assertEquals(25, r.mediaInfo.fps)
        assertEquals(VideoQuality.LD, r.videoQuality)
        assertEquals(5, r.gop)
        assertEquals(CameraType.FRONT, r.camera)
    }

    @Test
    fun aWrongOptionTypeLeavesTheRestUnsetAndRepliesFalse() {
        // The string "360" for videoWidth makes create reply false; the recorder still exists, but
        // neither the media info nor the valid gop 5 is applied.
        assertEquals(false, create(mapOf("videoWidth" to "360", "gop" to 5)))
        assertEquals(null, recorder()!!.mediaInfo)
        assertEquals(0, recorder()!!.gop)
    }

    @Test
    fun previewCalls() {
        create(emptyMap())
        for (method in listOf("startPreview", "stopPreview", "switchCamera", "onDestroy")) {
            assertEquals(method, true, host.call(channel, method).value)
        }
        // onDestroy clears the recorder.
        assertEquals(null, recorder())
    }

    @Test
    fun startRecordBeforeCreateGives1001() {
        // startRecord before create gives code 1001.
        assertEquals("1001", host.call(channel, "startRecord", mapOf("max" to 100, "recordPath" to "/x")).code)
    }

    @Test
    fun recordingStopsAtTheLimitAndReportsTheClip() {
        create(emptyMap())
        val clip = File(tmp.root, "clip.mp4").path
        assertEquals(true, host.call(channel, "startRecord", mapOf("max" to 200, "recordPath" to clip)).value)
        assertEquals(200, recorder()!!.clipManager.maxDuration)
        // Waits up to 3000 ms for the report with a path, which comes once the 200 ms limit is
        // reached.
        host.waitUntil(3000) { host.invoked.any { it.argument<String>("path") != null } }
        assertEquals(mapOf("progress" to 200, "path" to clip), host.invoked.last().arguments)
        host.call(channel, "startRecord", mapOf("max" to 100, "recordPath" to clip))
        // Limits add across takes: 200 + 100 = 300.
        assertEquals(300, recorder()!!.clipManager.maxDuration)
    }

    @Test
    fun anInvalidFirstClipIsReportedWithoutAPath() {
        create(emptyMap())
        // An invalid first clip of duration 0 arrives through the recorder's callback; the report
        // is posted to the main looper, so the looper is run before checking.
        recorder()!!.callback.onComplete(false, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // The report is progress Int.MAX_VALUE with a null path.
        assertEquals(mapOf("progress" to Int.MAX_VALUE, "path" to null), host.invoked.single().arguments)
    }

    @Test
    fun beautyAndFilter() {
        create(emptyMap())
        assertEquals(true, host.call(channel, "setBeauty", mapOf("level" to 4)).value)
        assertEquals(4, recorder()!!.beautyLevel)
        assertTrue(recorder()!!.beautyStatus)
        assertEquals(true, host.call(channel, "setFilter", mapOf("path" to "/f/cool")).value)
        assertEquals("/f/cool", recorder()!!.filter.path)
    }

    @Test
    fun composeRepliesAsItEnds() {
        val clip = tmp.newFile("clip.mp4").path
        val out = File(tmp.root, "out.mp4")
        // Snapshot of the live editors; compose must release every editor it opens.
        val editors = AliyunEditorFactory.liveEditors
        fun compose(paths: List<String>, option: Map<String, Any>) = host.call(channel, "startCompose",
            mapOf("outputPath" to out.path, "paths" to paths, "durations" to listOf(500), "composeOption" to option))
            .also { r -> host.waitUntil(2000) { r.text != null } }
        // outputWidth as an Int and scaleRate as a Double are accepted.
        assertEquals(true, compose(listOf(clip), mapOf("outputWidth" to 360, "scaleRate" to 0.5)).value)
        assertTrue(out.readText().contains("clip\t$clip\t0\t500"))
        // A missing clip replies false.
        assertEquals(false, compose(listOf("/missing.mp4"), emptyMap()).value)
        assertEquals(editors, AliyunEditorFactory.liveEditors)
        // outputWidth as a String gives code 1002.
        assertEquals("1002", compose(listOf(clip), mapOf("outputWidth" to "360")).code)
    }
}
