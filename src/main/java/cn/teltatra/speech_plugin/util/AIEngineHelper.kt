package cn.teltatra.speech_plugin.util

import android.content.Context

import java.io.File

/**
 * Resources of the Chivox engine, kept in the app's files folder.
 */
object AIEngineHelper {

    /**
     * Resources live directly in the app's private files folder.
     */
    fun getFilesDir(context: Context): File = context.filesDir

    /**
     * Copies the asset into the files folder the first time and returns the copy's path; unzip is
     * not supported, callers pass false.
     */
    fun extractResourceOnce(context: Context, assetName: String, unzip: Boolean): String {
        val target = File(getFilesDir(context), assetName)
        // An existing copy is never replaced, so a changed asset needs the old file deleted first.
        if (!target.exists()) {
            target.parentFile?.mkdirs()
            context.assets.open(assetName).use { input -> target.outputStream().use { input.copyTo(it) } }
        }
        return target.path
    }
}
