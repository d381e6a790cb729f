/* Stand-in for Tencent TAI oral evaluation (com.tencent.taisdk), a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.tencent.taisdk;

public class TAIOralEvaluationWord {
    public String word;
    public double pronAccuracy;
}
