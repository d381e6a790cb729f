/*
 * Holds a word's text and score as an immutable value.
 */
package cn.teltatra.dubbing_lib.bean

data class SimpleWord(val content: String, val score: Float) {
}
