package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

/**
 * The request's parameters as echoed back: the app and the audio format.
 */
data class Params(
    @JSONField(name = "app") val app: App = App(),
    @JSONField(name = "audio") val audio: Audio = Audio()
)
