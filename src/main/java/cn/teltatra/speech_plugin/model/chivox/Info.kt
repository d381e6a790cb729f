package cn.teltatra.speech_plugin.model.chivox

/**
 * Extra information of a result; nothing is read from it.
 */
class Info
