/* Stand-in for Tencent TAI oral evaluation (com.tencent.taisdk), a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.tencent.taisdk;

import java.util.ArrayList;
import java.util.List;

/** pronAccuracy 0-100, pronFluency and pronCompletion 0-1; -1 where there is no score. */
public class TAIOralEvaluationRet {
    public double pronAccuracy;
    public double pronFluency;
    public double pronCompletion;
    public List<TAIOralEvaluationWord> words = new ArrayList<>();
}
