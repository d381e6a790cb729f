/*
 * Bridges a Flutter method channel named speech_plugin to three speech-evaluation engines that
 * score a recording of a learner reading the text en. registerWith stores the context and channel
 * in the companion object, and every later call relies on them. onMethodCall reads the arguments
 * and picks an engine; for MP4 input it first copies the audio tracks into a separate file. Each
 * engine's callback converts its scores and word list and hands them to invokeEvaluatorResult,
 * which sends an evaluatorResult message back to Dart on the UI thread. Failures send only the
 * index.
 */
package cn.teltatra.speech_plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log

import cn.teltatra.dubbing_lib.bean.SimpleWord
import cn.teltatra.speech_plugin.audioUtils.audioEvaluator.resultParse.XmlResultParser
import cn.teltatra.speech_plugin.model.chivox.ChivoxResult
import cn.teltatra.speech_plugin.util.ChivoxAudioEvaluatorUtil
import cn.teltatra.speech_plugin.util.ChivoxEvaluatorCallBack
import cn.teltatra.speech_plugin.util.IFlyAudioEvaluatorUtil
import cn.teltatra.speech_plugin.util.IFlyEvaluatorCallBack
import cn.teltatra.speech_plugin.util.SmartOralAudioEvaluatorUtil
import cn.teltatra.speech_plugin.util.SmartOralEvaluatorCallBack

import com.alibaba.fastjson.JSON
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AppendTrack
import com.iflytek.cloud.EvaluatorResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechUtility
import com.tencent.taisdk.TAIOralEvaluationRet

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

/**
 * Holds no instance state; everything shared lives in the companion object.
 */
class SpeechPlugin : MethodChannel.MethodCallHandler {

  companion object {

    /**
     * Set once in registerWith and used by every engine utility and by invokeEvaluatorResult,
     * which casts it to Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var context: Context
    lateinit var channel:MethodChannel
    /**
     * Overwritten by each evaluation call and read only when an IFly evaluation starts.
     */
    private var evaluatorType = 0
    private val TAG = SpeechPlugin::class.java.simpleName

    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {

      // Without an activity the handler is never installed and the lateinit fields stay unset.
      if (registrar.activity() == null){
        return
      }

      // Loads the native aiengine library before the channel can deliver any call.
      System.loadLibrary("aiengine");

      channel = MethodChannel(registrar.messenger(), "speech_plugin")
      context = registrar.activeContext()
      channel.setMethodCallHandler(SpeechPlugin())
    }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {

      "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
      "initSpeechSdk" -> {
        // Initializes the iFlytek SDK with the stored context; the call always reports true to
        // Dart.
        SpeechUtility.createUtility(context,"appid=YOUR_IFLYTEK_APP_ID")
        result.success(true)
      }

      //音频评测
      "evaluatorByAudio" -> {
        // Each argument is force-unwrapped, so a missing one throws here and no evaluatorResult is
        // ever sent for that index.
        val pathEvaluatorDecode = call.argument<String>("pathEvaluatorDecode")!!

        val index = call.argument<Int>("index")!!
        val videoId = call.argument<String>("videoId")!!
        val recordPath = call.argument<String>("recordPath")!!
        val en = call.argument<String>("en")!!
        val sdkType = call.argument<Int>("sdkType")!!

        evaluatorType = call.argument<Int>("evaluatorType")!!

        // result is never completed for this method; the outcome reaches Dart later through the
        // evaluatorResult call, keyed by index. sdkType 1 selects Chivox, 2 SmartOral, and any
        // other value, such as 0 or 3, IFly.
        evaluatorRecord(pathEvaluatorDecode,index, recordPath,en,false,when(sdkType){
          1 -> SpeechSdk.Chivox
          2 -> SpeechSdk.SmartOral
          else -> SpeechSdk.IFly
        })

      }
      "evaluatorByMp4" -> {
        val pathEvaluatorDecode = call.argument<String>("pathEvaluatorDecode")!!

        val index = call.argument<Int>("index")!!
        val videoId = call.argument<String>("videoId")!!
        val recordPath = call.argument<String>("recordPath")!!
        val en = call.argument<String>("en")!!
        val sdkType = call.argument<Int>("sdkType")!!

        evaluatorType = call.argument<Int>("evaluatorType")!!

        // Same argument handling and engine mapping as evaluatorByAudio, but the recording is an
        // MP4 whose audio must be extracted first.
        evaluatorVideoRecord(pathEvaluatorDecode,index, videoId, recordPath, en,when(sdkType){
          1 -> SpeechSdk.Chivox
          2 -> SpeechSdk.SmartOral
          else -> SpeechSdk.IFly
        })

      }
      else -> result.notImplemented()
    }
  }

  // Extracts the audio tracks of the recorded video into an .aac file and evaluates it
  private fun evaluatorVideoRecord(pathEvaluatorDecode: String,index: Int, videoId: String, recordPath: String, en: String, sdk: SpeechSdk) {

    try {

      // A file that cannot be parsed falls to the outer catch and reports a failure.
      val movie = MovieCreator.build(recordPath)

      val audioTracks = ArrayList<Track>()
      for (track in movie.tracks) {
        // Keeps only tracks with the MP4 sound handler, so video tracks are dropped.
        if (track.handler == "soun") {
          audioTracks.add(track)
        }
      }

      val audioMovie = Movie()
      // AppendTrack joins several sound tracks end to end into one track; with none, the movie has
      // no tracks.
      if (audioTracks.size > 0) {
        audioMovie.addTrack(
          AppendTrack(*audioTracks.toTypedArray())
        )
      }

      val out = DefaultMp4Builder().build(audioMovie)

      try {
        // Writes to pathEvaluatorDecode/videoId_index.aac, e.g. dir/v12_3.aac; setLength(0)
        // truncates an earlier file of the same name so no stale bytes remain.
        val fos = RandomAccessFile("$pathEvaluatorDecode/${videoId}_${index}.aac", "rw")
        fos.setLength(0)
        val fco = fos.channel
        out.writeContainer(fco)
        fco.close()

        // isVideo is true, so each engine's callback deletes this extracted file once a result
        // arrives.
        evaluatorRecord(pathEvaluatorDecode,index, "$pathEvaluatorDecode/${videoId}_${index}.aac",en,true,sdk)

      } catch (e: Exception) {

        e.printStackTrace()
        invokeEvaluatorResult(index)
      }


    } catch (e: Exception) {
      // Failures send the index alone, as a failed evaluation does.
      e.printStackTrace()
      invokeEvaluatorResult(index)
    }

  }

  private fun evaluatorRecord(pathEvaluatorDecode: String,index: Int, recordPath: String, en: String,isVideo: Boolean, sdk: SpeechSdk) {

    val dirFile = File(pathEvaluatorDecode)
    if (!dirFile.exists()) {
      dirFile.mkdirs()
    }

    // The random UUID gives every evaluation its own output file; it is appended to
    // pathEvaluatorDecode with no separator.
    val audioPath = "${pathEvaluatorDecode}${UUID.randomUUID()}.pcm"


    if (sdk == SpeechSdk.Chivox){

      // Chivox scores are divided by 20, so an overall of 80 becomes 4.0; word scores are scaled
      // the same way.
      val chivoxEvaluatorUtil = ChivoxAudioEvaluatorUtil.getInstance(context).setEvaluatorCallBack(object :ChivoxEvaluatorCallBack{
        override fun onResult(result: ChivoxResult) {
          // The extracted .aac is deleted on both result and error, but only for video input, so a
          // plain audio recording is kept.
          if (isVideo) File(recordPath).delete()
          val words = mutableListOf<SimpleWord>()
          result.result.details.forEach {
            words.add(
              SimpleWord(it.char,it.score / 20F)
            )
          }
          invokeEvaluatorResult(
            index,
            result.result.overall / 20F, result.result.integrity / 20F,  result.result.accuracy / 20F, result.result.fluency.overall / 20F, JSON.toJSONString(words))
        }
        override fun onError(message: String) {
          if (isVideo) File(recordPath).delete()
          invokeEvaluatorResult(index)
        }
      })

      chivoxEvaluatorUtil?.startEvaluator(en, recordPath, audioPath)
    }
    else if (sdk == SpeechSdk.SmartOral){

      // SmartOral is given an .mp3 output path instead of the .pcm path.
      val wavPath = "${pathEvaluatorDecode}${UUID.randomUUID()}.mp3"
      val audioEvaluator = SmartOralAudioEvaluatorUtil.getInstance(context).setEvaluatorCallBack(object : SmartOralEvaluatorCallBack {
        override fun onResult(ret: TAIOralEvaluationRet?) {
          if (isVideo) File(recordPath).delete()
          val words = mutableListOf<SimpleWord>()
          ret!!.words.forEach {
            words.add(
              SimpleWord(it.word,if(it.pronAccuracy == -1.0) 0F else (it.pronAccuracy / 20).toFloat())
            )
          }
          // A value of -1.0 marks a missing score and becomes 0. Accuracy is divided by 20 while
          // fluency and completion are multiplied by 5; for example, 90, 0.8 and 1.0 give 4.5, 4.0
          // and 5.0.
          val accuracyScore = if (ret.pronAccuracy == -1.0) 0F else (ret.pronAccuracy / 20).toFloat()
          val fluencyScore = if (ret.pronFluency == -1.0) 0F else (ret.pronFluency * 5).toFloat()
          val integrityScore = if (ret.pronCompletion == -1.0) 0F else (ret.pronCompletion * 5).toFloat()
          // The overall score is the plain mean: (4.5 + 4.0 + 5.0) / 3 = 4.5.
          val overallScore = (accuracyScore + fluencyScore + integrityScore) / 3


          invokeEvaluatorResult(
            index,
            overallScore, integrityScore,  accuracyScore, fluencyScore, JSON.toJSONString(words))
        }

        override fun onError(message: String) {
          if (isVideo) File(recordPath).delete()
          invokeEvaluatorResult(index)
        }
      })

      audioEvaluator?.startEvaluator(en, recordPath, wavPath)
    }
    else{

      val iFlyAudioEvaluatorUtil = IFlyAudioEvaluatorUtil.getInstance(context).setEvaluatorCallBack(object : IFlyEvaluatorCallBack {
        override fun onResult(evaluatorResult: EvaluatorResult?) {

          if (isVideo)
            try {
              val file = File(recordPath)
              file.delete()
            }catch (exception:Exception){
              exception.printStackTrace()
            }

          val resultString = StringBuilder()
          // Copies the raw XML result text for the emptiness check and the parser.
          resultString.append(evaluatorResult?.resultString)

          if (!TextUtils.isEmpty(resultString)) {

            val parser = XmlResultParser()
            val result = parser.parse(resultString.toString())
            val words = mutableListOf<SimpleWord>()
            if (result.sentences != null){
              for (sentence in result.sentences){
                for (word in sentence.words){
                  // Silence and filler entries are skipped, so only spoken words reach Dart; IFly
                  // word scores are passed without scaling.
                  if (word.content != "sil" && word.content != "silv" && word.content != "fil"){
                    words.add(SimpleWord(word.content,word.total_score))
                  }
                }
              }
            }

            Log.d(TAG,result.toString())

            // A rejected result sends null for all four scores but still sends the word list.
            invokeEvaluatorResult(
              index,
              if (result.is_rejected) null else result.total_score, if (result.is_rejected) null else result.integrity_score, if (result.is_rejected) null else result.accuracy_score, if (result.is_rejected) null else result.fluency_score, JSON.toJSONString(words))


          } else {
            invokeEvaluatorResult(index)
          }

        }

        override fun onError(error: SpeechError?) {
          if (isVideo) File(recordPath).delete()
          invokeEvaluatorResult(index)
        }

      })

      // Only this engine also receives evaluatorType.
      iFlyAudioEvaluatorUtil?.startEvaluator(en, recordPath, audioPath,evaluatorType)
    }
  }

  /**
   * Every outcome, success or failure, goes through here; a failure passes only the index, so the
   * other map values are null.
   */
  fun invokeEvaluatorResult(index:Int, score:Float? = null, integrityScore:Float? = null, accuracyScore:Float? = null, fluencyScore:Float? = null, words:String? = null){

    (context as Activity).runOnUiThread {
      channel.invokeMethod("evaluatorResult", mapOf("index" to index, "score" to score, "integrity_score" to integrityScore, "accuracy_score" to accuracyScore, "fluency_score" to fluencyScore, "words" to words))
    }
  }
}
