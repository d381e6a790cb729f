/*
 * Receives the outcome of an iFlytek evaluation: the engine's result or a SpeechError.
 */
package cn.teltatra.speech_plugin.util

import com.iflytek.cloud.EvaluatorResult
import com.iflytek.cloud.SpeechError

// 科大讯飞评测回调
interface IFlyEvaluatorCallBack {
    /**
     * The evaluator always passes a non-null result, even though the parameter type allows null.
     */
    fun onResult(result: EvaluatorResult?)
    /**
     * The error is either the engine's own or a locally built one with code 1 for decode and read
     * failures.
     */
    fun onError(error: SpeechError?)
}
