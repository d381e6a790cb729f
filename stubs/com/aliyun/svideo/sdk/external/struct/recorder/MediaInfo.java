/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.svideo.sdk.external.struct.recorder;

import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;

public class MediaInfo {
    public int videoWidth;
    public int videoHeight;
    public VideoCodecs videoCodec;
    public int fps;
    public int crf;
    public int encoderFps;
}
