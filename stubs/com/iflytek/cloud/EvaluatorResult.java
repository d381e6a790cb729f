/* Stand-in for the iFlytek MSC speech SDK, a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
