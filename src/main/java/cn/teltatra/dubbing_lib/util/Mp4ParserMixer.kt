package cn.teltatra.dubbing_lib.util

import android.content.Context

import com.coremedia.iso.boxes.Container
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl

import java.io.FileOutputStream

/**
 * Writes a new MP4 from the video tracks of a video file and an AAC (ADTS) audio file.
 */
class Mp4ParserMixer(private val context: Context) {

    interface VideoAudioMixListener {
        fun mixSuccess()
        fun mixFail(reason: String?)
    }

    private var listener: VideoAudioMixListener? = null

    fun setListener(listener: VideoAudioMixListener) {
        this.listener = listener
    }

    fun muxAudioAndVideo(audioPath: String, videoPath: String, outPath: String) {
        try {
            val movie = Movie()
            // Samples are read from the open sources while the container is written, so writing
            // stays inside both use blocks.
            FileDataSourceImpl(videoPath).use { video ->
                // isoparser would write the edit list in the wrong timescale: drop it, so the video starts at 0.
                MovieCreator.build(video).tracks.filter { it.handler == "vide" }.forEach { it.edits.clear(); movie.addTrack(it) }
                // A file without video fails through mixFail, like any other error.
                if (movie.tracks.isEmpty()) throw IllegalArgumentException("no video track in $videoPath")
                // Expects an ADTS stream, the form AudioEncoder writes.
                AACTrackImpl(FileDataSourceImpl(audioPath)).use { audio ->
                    movie.addTrack(audio)
                    val container: Container = DefaultMp4Builder().build(movie)
                    FileOutputStream(outPath).channel.use { container.writeContainer(it) }
                }
            }
            // Both outcomes are reported on the calling thread; with no listener, a failure is
            // only printed.
            listener?.mixSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.mixFail(e.message ?: e.toString())
        }
    }
}
