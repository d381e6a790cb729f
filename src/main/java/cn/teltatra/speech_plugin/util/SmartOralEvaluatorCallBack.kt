/*
 * Reports an oral evaluation's outcome: a result that may be null, or an error message.
 */
package cn.teltatra.speech_plugin.util

import com.tencent.taisdk.TAIOralEvaluationRet

// 腾讯智聆评测回调
interface SmartOralEvaluatorCallBack {
    fun onResult(ret: TAIOralEvaluationRet?)
    fun onError(message: String)
}
