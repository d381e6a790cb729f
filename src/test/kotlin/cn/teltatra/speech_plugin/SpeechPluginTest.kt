/*
 * Checks how speech_plugin scores one spoken sentence with three engines, chosen by sdkType 0, 1
 * and 2. Each request goes through evaluate, which waits for the single evaluatorResult call sent
 * back, checks its index and clears the recorded calls so the next request starts clean. A real
 * recording must beat silence on every score with an overall of at most 5, and each engine's scale
 * is checked: whole numbers divided by 20 for sdkType 1, and the mean of three parts for sdkType
 * 2. After one request has run, crafted results are fed through the engines' private callback
 * fields via callbackOf, to test how -1 scores and rejected results turn into replies.
 */
package cn.teltatra.speech_plugin

import cn.teltatra.speech_plugin.audioUtils.audioEvaluator.resultParse.XmlResultParser
import cn.teltatra.speech_plugin.util.IFlyAudioEvaluatorUtil
import cn.teltatra.speech_plugin.util.IFlyEvaluatorCallBack
import cn.teltatra.speech_plugin.util.SmartOralAudioEvaluatorUtil
import cn.teltatra.speech_plugin.util.SmartOralEvaluatorCallBack
import com.alibaba.fastjson.JSON
import com.iflytek.cloud.EvaluatorResult
import com.tencent.taisdk.TAIOralEvaluationRet
import com.tencent.taisdk.TAIOralEvaluationWord
import example.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpeechPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var host: FlutterHost
    private val sentence = "Good morning, teacher!"

    @Before
    fun attach() {
        host = FlutterHost()
    }

    /** Sends the evaluation and returns the evaluatorResult arguments that come back. */
    private fun evaluate(sdkType: Int, recordPath: String, method: String = "evaluatorByAudio", index: Int = 3): Map<*, *> {
        host.call("speech_plugin", method, mapOf(
            "pathEvaluatorDecode" to tmp.root.path + "/", "index" to index, "videoId" to "v9", "recordPath" to recordPath,
            "en" to sentence, "sdkType" to sdkType, "evaluatorType" to 1))
        host.waitUntil(20_000) { host.invoked.any { it.method == "evaluatorResult" } }
        val result = host.invoked.single { it.method == "evaluatorResult" }.arguments as Map<*, *>
        host.invoked.clear()
        assertEquals(index, result["index"])
        return result
    }

    /**
     * A missing or null key fails the cast, so tests that expect no score read result[key]
     * directly.
     */
    private fun score(result: Map<*, *>, key: String = "score") = result[key] as Float

    /**
     * words arrives as a JSON array string, and each element's "content" is the word.
     */
    private fun words(result: Map<*, *>) = JSON.parseArray(result["words"] as String).map { (it as Map<*, *>)["content"] }

    /** Spoken scores above silent, words naming the sentence's words; returns the spoken result. */
    private fun spokenBeatsSilent(sdkType: Int): Map<*, *> {
        val spoken = evaluate(sdkType, "example/media/spoken.wav")
        val silent = evaluate(sdkType, "example/media/silent.wav")
        // Punctuation is not reported as a word: the comma and "!" are absent.
        assertEquals(listOf("Good", "morning", "teacher"), words(spoken))
        for (key in listOf("score", "integrity_score", "accuracy_score", "fluency_score")) {
            assertTrue(key, score(spoken, key) > score(silent, key))
        }
        assertTrue(score(spoken) <= 5f)
        return spoken
    }

    @Test
    fun platformVersionAndInit() {
        assertEquals("Android 15", host.call("speech_plugin", "getPlatformVersion").value)
        assertEquals(true, host.call("speech_plugin", "initSpeechSdk").value)
    }

    @Test
    fun iFlytekScoresTheRecordingAtAnyRate() {
        val spoken = spokenBeatsSilent(sdkType = 0)
        // The same recording at 44.1 kHz stereo is converted to 16 kHz mono and scores the same.
        val converted = evaluate(0, "example/media/spoken44.wav")
        for (key in listOf("score", "integrity_score", "accuracy_score", "fluency_score")) {
            // The two recordings' scores agree within 0.05.
            assertEquals(key, score(spoken, key), score(converted, key), 0.05f)
        }
    }

    @Test
    fun chivoxScoresOnItsScaleDividedBy20() {
        val spoken = spokenBeatsSilent(sdkType = 1)
        // Every word score and the overall score, times 20, land within 1e-3 of a whole number,
        // e.g. 4.15 × 20 = 83.
        val wordScores = JSON.parseArray(spoken["words"] as String).map { ((it as Map<*, *>)["score"] as Number).toFloat() }
        for (value in wordScores + score(spoken)) {
            assertEquals(Math.round(value * 20).toFloat(), value * 20, 1e-3f)
        }
    }

    @Test
    fun smartOralScoresAndOverallIsTheMean() {
        val spoken = spokenBeatsSilent(sdkType = 2)
        // The overall equals the mean of accuracy, fluency and integrity, within 1e-4.
        assertEquals((score(spoken, "accuracy_score") + score(spoken, "fluency_score") + score(spoken, "integrity_score")) / 3,
            score(spoken), 1e-4f)
    }

    @Test
    fun smartOralMinusOneMeansZero() {
        // This request for a file that does not exist gets its own index-only reply, which
        // evaluate clears before the crafted result is fed in.
        evaluate(2, "missing.wav")
        val ret = TAIOralEvaluationRet().apply {
            // Part scores of 0 to 1 become 0 to 5: fluency 0.8 gives 4 and each -1 gives 0, so the
            // overall is (0 + 4 + 0) / 3 = 4/3.
            pronAccuracy = -1.0; pronFluency = 0.8; pronCompletion = -1.0
            words.add(TAIOralEvaluationWord().apply { word = "Good"; pronAccuracy = -1.0 })
        }
        // Fetches the private callback of the engine's singleton by name and invokes it as if the
        // SDK had answered.
        callbackOf<SmartOralEvaluatorCallBack>(SmartOralAudioEvaluatorUtil.getInstance(host.activity), "smartOralEvaluatorCallBack").onResult(ret)
        host.waitUntil(2000) { host.invoked.isNotEmpty() }
        val result = host.invoked.single().arguments as Map<*, *>
        assertEquals(0f, score(result, "accuracy_score"))
        assertEquals(4f, score(result, "fluency_score"), 1e-4f)
        assertEquals(4f / 3, score(result), 1e-4f)
        // A word scored -1 is reported as 0.0.
        assertEquals("""[{"content":"Good","score":0.0}]""", result["words"])
    }

    @Test
    fun decodeFailureSendsTheIndexAlone() {
        for (sdkType in 0..2) {
            // A video file given as audio cannot be decoded by any engine, so the reply carries
            // only the index, which evaluate checks.
            val result = evaluate(sdkType, "example/media/video.mp4")
            assertNull(result["score"])
            assertNull(result["words"])
        }
        // evaluatorByMp4 with a missing video answers the same way.
        assertNull(evaluate(0, "missing.mov", method = "evaluatorByMp4")["score"])
    }

    @Test
    fun evaluatorByMp4ScoresTheVideosSound() {
        val result = evaluate(0, "example/media/spoken.mov", method = "evaluatorByMp4")
        assertEquals(listOf("Good", "morning", "teacher"), words(result))
        assertTrue(score(result) > 2f)
        // No intermediate "v9_3.aac", matching videoId "v9" and index 3, is left in the folder.
        assertFalse(File(tmp.root, "v9_3.aac").exists())
    }

    /**
     * A rejected chapter whose words include "sil", "fil" and "silv" entries besides the two real
     * words.
     */
    private val rejected = """<?xml version="1.0" ?><xml_result><read_sentence><rec_paper>
        <read_chapter total_score="1.5" accuracy_score="1.2" fluency_score="2.0" integrity_score="1.0" is_rejected="true">
        <sentence content="hi there"><word content="sil" total_score="0"/><word content="hi" total_score="2.5"/>
        <word content="fil" total_score="0"/><word content="there" total_score="1.25"/><word content="silv" total_score="0"/>
        </sentence></read_chapter></rec_paper></read_sentence></xml_result>"""

    @Test
    fun xmlResultParserReadsTheChapterAndItsWords() {
        val result = XmlResultParser().parse(rejected)
        assertTrue(result.is_rejected)
        assertEquals(1.5f, result.total_score)
        assertEquals(2.0f, result.fluency_score)
        // The parser keeps every word, silences included, in document order.
        assertEquals(listOf("sil", "hi", "fil", "there", "silv"), result.sentences.single().words.map { it.content })
        assertEquals(1.25f, result.sentences.single().words[3].total_score)
    }

    @Test
    fun aRejectedIFlytekResultSendsWordsWithoutScoresOrSilences() {
        evaluate(0, "missing.wav")
        callbackOf<IFlyEvaluatorCallBack>(IFlyAudioEvaluatorUtil.getInstance(host.activity), "iFlyEvaluatorCallBack").onResult(EvaluatorResult(rejected))
        host.waitUntil(2000) { host.invoked.isNotEmpty() }
        val result = host.invoked.single().arguments as Map<*, *>
        assertNull(result["score"])
        assertNull(result["accuracy_score"])
        // A rejected result sends no overall or part scores, and the "sil", "fil" and "silv" words
        // are dropped, leaving "hi" 2.5 and "there" 1.25.
        assertEquals("""[{"content":"hi","score":2.5},{"content":"there","score":1.25}]""", result["words"])
    }

    /**
     * Reads a private field by name; the cast to T is unchecked, so a wrong type fails only where
     * the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> callbackOf(util: Any, field: String) =
        util.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(util) as T
}
