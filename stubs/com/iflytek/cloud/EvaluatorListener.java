/* Stand-in for the iFlytek MSC speech SDK, a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener {
    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onVolumeChanged(int volume, byte[] data);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
