/*
 * Maps a JSON object with five string keys through fastjson; each property has a default, so a key
 * absent from the JSON leaves that default in place.
 */
package cn.teltatra.speech_plugin.model.chivox

import com.alibaba.fastjson.annotation.JSONField

data class App(
    @JSONField(name = "alg")
    val alg: String = "",
    @JSONField(name = "applicationId")
    val applicationId: String = "",
    @JSONField(name = "sig")
    val sig: String = "",
    @JSONField(name = "timestamp")
    val timestamp: String = "",
    @JSONField(name = "userId")
    val userId: String = ""
)
