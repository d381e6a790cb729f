/* Stand-in for the iFlytek MSC speech SDK, a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.iflytek.cloud;

import android.content.Context;

/** Keeps what it was given; the real SDK needs the vendor's app id there. */
public class SpeechUtility {
    private static SpeechUtility utility;
    public final Context context;
    public final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context, params);
        return utility;
    }
}
