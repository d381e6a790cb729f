/*
 * Reports either a result path or an error message to the caller.
 */
package cn.teltatra.dubbing_lib.util

interface MixinVideoCallBack {
    fun onResult(resultPath: String)
    fun onError(message: String)
}
