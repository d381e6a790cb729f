/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.svideo.sdk.external.struct.common;

import com.aliyun.svideo.sdk.external.struct.encoder.VideoCodecs;

public class AliyunVideoParam {
    public int outputWidth;
    public int outputHeight;
    private int frameRate;
    public int crf;
    public int gop;
    private int bitrate;
    public float scaleRate = 1f;
    public VideoCodecs videoCodec;
    public VideoQuality videoQuality;
    public VideoDisplayMode scaleMode;

    public int getFrameRate() { return frameRate; }

    public void setFrameRate(int frameRate) { this.frameRate = frameRate; }

    public int getBitrate() { return bitrate; }

    public void setBitrate(int bitrate) { this.bitrate = bitrate; }
}
