package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

/**
 * The fluency score (0-100).
 */
data class Fluency(
    @JSONField(name = "overall") val overall: Int = 0
)
