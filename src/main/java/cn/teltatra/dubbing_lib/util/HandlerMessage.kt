package cn.teltatra.dubbing_lib.util

/**
 * The steps of the mixing pipeline, sent as Message.what.
 */
enum class HandlerMessage(val value: Int) {
    /**
     * The values are Message.what codes and must stay distinct.
     */
    START_MIX_IN(1),
    AUDIO_DECODE_FINISHED(2),
    AUDIO_SYN_FINISHED(3),
    AUDIO_MIX_VIDIO_FINISHED(4)
}
