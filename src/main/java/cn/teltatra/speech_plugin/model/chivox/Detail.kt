package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

/**
 * One word of the sentence with its score (0-100).
 */
data class Detail(
    @JSONField(name = "char") val char: String = "",
    @JSONField(name = "score") val score: Int = 0
)
