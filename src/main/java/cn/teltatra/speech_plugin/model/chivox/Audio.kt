/*
 * Maps a four-key JSON object through fastjson; the number fields default to zero and the text
 * field defaults to empty when their keys are absent.
 */
package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

data class Audio(
    @JSONField(name = "audioType")
    val audioType: String = "",
    @JSONField(name = "channel")
    val channel: Int = 0,
    @JSONField(name = "sampleBytes")
    val sampleBytes: Int = 0,
    @JSONField(name = "sampleRate")
    val sampleRate: Int = 0
)
