/* Stand-in for Tencent TAI oral evaluation (com.tencent.taisdk), a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.tencent.taisdk;

import scoring.ReadingScorer;

/**
 * Scores 16 kHz mono 16-bit PCM against the reference text and answers on a thread of its own; no
 * audio is an error.
 */
public class TAIOralEvaluation {
    private byte[] pcm;

    public void oralEvaluation(String refText, byte[] pcm, TAIOralEvaluationCallback callback) {
        this.pcm = pcm;
        new Thread(() -> {
            if (pcm == null || pcm.length == 0) {
                callback.onError(new TAIError("no audio"));
                return;
            }
            ReadingScorer s = new ReadingScorer(refText, pcm);
            TAIOralEvaluationRet ret = new TAIOralEvaluationRet();
            ret.pronAccuracy = 100 * s.accuracy;
            ret.pronFluency = s.fluency;
            ret.pronCompletion = s.integrity;
            for (int i = 0; i < s.words.size(); i++) {
                TAIOralEvaluationWord word = new TAIOralEvaluationWord();
                word.word = s.words.get(i);
                word.pronAccuracy = 100 * s.wordScores.get(i);
                ret.words.add(word);
            }
            callback.onResult(ret);
        }).start();
    }

    /** Frees the audio it held. */
    public void release() {
        pcm = null;
    }
}
