/* Stand-in for the iFlytek MSC speech SDK, a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.iflytek.cloud;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import scoring.ReadingScorer;

/**
 * Scores the audio written between startEvaluating and stopEvaluating against the text, and answers
 * on a thread of its own with a read_sentence XML result on a 0-5 scale; no audio is an error.
 */
public class SpeechEvaluator {
    /** Error code: no audio was written. */
    public static final int ERROR_NO_AUDIO = 10118;
    /** Error code: the evaluator was destroyed. */
    public static final int ERROR_DESTROYED = 21003;

    private final Map<String, String> parameters = new HashMap<>();
    private ByteArrayOutputStream audio;
    private String text;
    private EvaluatorListener listener;
    private boolean destroyed;

    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public int startEvaluating(String text, String params, EvaluatorListener listener) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        this.text = text;
        this.listener = listener;
        audio = new ByteArrayOutputStream();
        return 0;
    }

    public boolean writeAudio(byte[] buffer, int offset, int length) {
        if (audio == null) {
            return false;
        }
        audio.write(buffer, offset, length);
        return true;
    }

    public void stopEvaluating() {
        if (listener == null) {
            return;
        }
        final EvaluatorListener target = listener;
        final String sentence = text;
        final byte[] pcm = audio == null ? new byte[0] : audio.toByteArray();
        new Thread(() -> {
            if (pcm.length == 0) {
                target.onError(new SpeechError(ERROR_NO_AUDIO, "no audio"));
                return;
            }
            target.onResult(new EvaluatorResult(readSentenceXml(sentence, new ReadingScorer(sentence, pcm))), true);
        }).start();
    }

    /** Frees what the evaluator held; it evaluates nothing after this. */
    public boolean destroy() {
        destroyed = true;
        audio = null;
        listener = null;
        text = null;
        return true;
    }

    private static String readSentenceXml(String sentence, ReadingScorer s) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\"><rec_paper>");
        xml.append(String.format("<read_chapter content=\"%s\" total_score=\"%.2f\" accuracy_score=\"%.2f\" "
                        + "fluency_score=\"%.2f\" integrity_score=\"%.2f\" is_rejected=\"false\">",
                escape(sentence), 5 * s.overall, 5 * s.accuracy, 5 * s.fluency, 5 * s.integrity));
        xml.append("<sentence content=\"").append(escape(sentence)).append("\"><word content=\"sil\" total_score=\"0\"/>");
        for (int i = 0; i < s.words.size(); i++) {
            xml.append(String.format("<word content=\"%s\" total_score=\"%.2f\"/>", escape(s.words.get(i)), 5 * s.wordScores.get(i)));
        }
        return xml.append("<word content=\"sil\" total_score=\"0\"/></sentence></read_chapter></rec_paper></read_sentence></xml_result>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
