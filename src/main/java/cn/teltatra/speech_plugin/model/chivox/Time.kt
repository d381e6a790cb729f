/*
 * Binds the callback, connect and request JSON keys to string properties, each empty by default,
 * so nothing is parsed as a number.
 */
package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

data class Time(
    @JSONField(name = "callback") val callback: String = "",
    @JSONField(name = "connect") val connect: String = "",
    @JSONField(name = "request") val request: String = ""
)
