/*
 * Filled by XmlResultParser. Without a read_chapter element, every score stays 0 and is_rejected
 * stays false.
 */
package cn.teltatra.speech_plugin.audioUtils.audioEvaluator.resultParse

/**
 * iFlytek's read_sentence result: the chapter's scores (0-5) and each sentence's words.
 */
data class ReadSentenceResult(
    var total_score: Float = 0f,
    var accuracy_score: Float = 0f,
    var fluency_score: Float = 0f,
    var integrity_score: Float = 0f,
    var is_rejected: Boolean = false,
    val sentences: ArrayList<Sentence> = ArrayList()
) {
    /**
     * The parser appends each word to the most recent sentence.
     */
    data class Sentence(var content: String = "", val words: ArrayList<Word> = ArrayList())

    data class Word(val content: String, val total_score: Float)
}
