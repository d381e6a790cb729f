/*
 * Binds the protocol, source and version JSON keys to string properties, each defaulting to empty.
 */
package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

data class Sdk(
    @JSONField(name = "protocol") val protocol: String = "",
    @JSONField(name = "source") val source: String = "",
    @JSONField(name = "version") val version: String = ""
)
