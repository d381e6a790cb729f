/*
 * Walks the pull parser's events once and acts only on start tags. Nesting is rebuilt from
 * document order: each sentence opens a new entry, and each word joins the latest one. Missing or
 * non-numeric score attributes become 0.
 */
package cn.teltatra.speech_plugin.audioUtils.audioEvaluator.resultParse

import android.util.Xml

import org.xmlpull.v1.XmlPullParser

import java.io.StringReader

/**
 * Reads iFlytek's read_sentence XML: the read_chapter element's scores, and the sentence and word
 * elements inside it.
 */
class XmlResultParser {

    fun parse(xml: String): ReadSentenceResult {
        val result = ReadSentenceResult()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // A second read_chapter element overwrites the first one's scores. A word that
                // appears before any sentence is dropped.
                when (parser.name) {
                    "read_chapter" -> {
                        result.total_score = parser.score("total_score")
                        result.accuracy_score = parser.score("accuracy_score")
                        result.fluency_score = parser.score("fluency_score")
                        result.integrity_score = parser.score("integrity_score")
                        // Only the exact text "true" sets the flag.
                        result.is_rejected = parser.getAttributeValue(null, "is_rejected") == "true"
                    }
                    "sentence" -> result.sentences.add(
                        ReadSentenceResult.Sentence(parser.getAttributeValue(null, "content") ?: "")
                    )
                    "word" -> result.sentences.lastOrNull()?.words?.add(
                        ReadSentenceResult.Word(parser.getAttributeValue(null, "content") ?: "", parser.score("total_score"))
                    )
                }
            }
            event = parser.next()
        }
        return result
    }

    /**
     * For example, "3.2" gives 3.2f, while an empty or absent attribute gives 0f.
     */
    private fun XmlPullParser.score(name: String) = getAttributeValue(null, name)?.toFloatOrNull() ?: 0f
}
