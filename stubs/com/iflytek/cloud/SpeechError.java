/* Stand-in for the iFlytek MSC speech SDK, a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.iflytek.cloud;

/**
 * This stub has no getErrorCode or getErrorDescription, unlike the iFlytek class; the code shows
 * only in toString.
 */
public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "SpeechError " + errorCode + ": " + getMessage();
    }
}
