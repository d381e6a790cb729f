/* Stand-in for Tencent TAI oral evaluation (com.tencent.taisdk), a client of a scoring server that cannot be had here: only what speech_plugin calls. */
package com.tencent.taisdk;

public class TAIError {
    public final String desc;

    public TAIError(String desc) {
        this.desc = desc;
    }
}
