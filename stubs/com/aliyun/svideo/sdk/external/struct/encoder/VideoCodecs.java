/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.svideo.sdk.external.struct.encoder;

public enum VideoCodecs {
    H264_HARDWARE(0), H264_SOFTWARE(1);

    private final int value;

    VideoCodecs(int value) {
        this.value = value;
    }

    /** The codec with that value; an unknown value falls back to the hardware encoder. */
    public static VideoCodecs getInstanceByValue(int value) {
        for (VideoCodecs codec : values()) {
            if (codec.value == value) {
                return codec;
            }
        }
        return H264_HARDWARE;
    }
}
