/*
 * Names the three evaluation engines that SpeechPlugin can route a request to.
 */
package cn.teltatra.speech_plugin

enum class SpeechSdk {
    IFly,
    Chivox,
    SmartOral
}
