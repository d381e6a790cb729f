/*
 * Maps a whole response JSON object through fastjson, putting nested Params, Result, Sdk and Time
 * objects beside plain string and integer keys.
 */
package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

/**
 * Each nested field defaults to a new instance built with no arguments, so a response that lacks
 * that key still gives a non-null object instead of null.
 */
data class ChivoxResult(
    @JSONField(name = "applicationId")
    val applicationId: String = "",
    @JSONField(name = "dtLastResponse")
    val dtLastResponse: String = "",
    @JSONField(name = "eof")
    val eof: Int = 0,
    @JSONField(name = "params")
    val params: Params = Params(),
    @JSONField(name = "recordId")
    val recordId: String = "",
    @JSONField(name = "result")
    val result: Result = Result(),
    @JSONField(name = "sdk")
    val sdk: Sdk = Sdk(),
    @JSONField(name = "time")
    val time: Time = Time(),
    @JSONField(name = "tokenId")
    val tokenId: String = "",
    @JSONField(name = "uuid")
    val uuid: String = ""
)
