package cn.teltatra.speech_plugin.audioUtils.audiotransfer

/**
 * Called on the thread that began the decode.
 */
interface DecodeOperateInterface {
    fun decodeSuccess()
    fun decodeFail()
    /**
     * DecodeEngine reports only 100, just before decodeSuccess.
     */
    fun updateDecodeProgress(decodeProgress: Int)
}
