/*
 * Groups four integer values read from the JSON object under Result's rhythm key, each defaulting
 * to 0.
 */
package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

data class Rhythm(
    @JSONField(name = "overall") val overall: Int = 0,
    @JSONField(name = "sense") val sense: Int = 0,
    @JSONField(name = "stress") val stress: Int = 0,
    @JSONField(name = "tone") val tone: Int = 0
)
