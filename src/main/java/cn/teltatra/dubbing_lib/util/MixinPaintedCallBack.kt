/*
 * Reports either a failure message or the final output path of the mixing run.
 */
package cn.teltatra.dubbing_lib.util

interface MixinPaintedCallBack {
    fun onError(message: String)
    fun onResult(resultPath: String)
}
