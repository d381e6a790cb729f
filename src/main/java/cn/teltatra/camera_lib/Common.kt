package cn.teltatra.camera_lib

import android.content.Context

import java.io.File
import java.util.zip.ZipInputStream

object Common {
    /**
     * Unpacks the asset zip assetName into outputPath, folders included; files already there are
     * replaced only when rewrite is true.
     */
    fun unZip(context: Context, assetName: String, outputPath: String, rewrite: Boolean) {
        val outputDir = File(outputPath)
        ZipInputStream(context.assets.open(assetName)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Entry names are taken as paths below outputDir.
                val target = File(outputDir, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else if (rewrite || !target.exists()) {
                    target.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, not the end of the zip.
                    target.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
