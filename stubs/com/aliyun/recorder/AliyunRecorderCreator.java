/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.recorder;

import android.content.Context;

import com.aliyun.recorder.supply.AliyunIRecorder;

public class AliyunRecorderCreator {
    public static AliyunIRecorder getRecorderInstance(Context context) {
        return new AliyunIRecorder();
    }
}
