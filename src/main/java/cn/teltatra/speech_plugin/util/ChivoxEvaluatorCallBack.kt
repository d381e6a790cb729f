/*
 * Receives the outcome of a Chivox evaluation: either a parsed result or a text error message.
 */
package cn.teltatra.speech_plugin.util

import cn.teltatra.speech_plugin.model.chivox.ChivoxResult

// Chivox 评测回调
interface ChivoxEvaluatorCallBack {
    /**
     * Messages are plain strings built by the evaluator, such as decode or JSON parse failures.
     */
    fun onError(message: String)
    fun onResult(result: ChivoxResult)
}
