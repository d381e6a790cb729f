/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.recorder.supply;

import android.graphics.Bitmap;

public interface RecordCallback {
    void onInitReady();

    void onDrawReady();

    void onPictureBack(Bitmap bitmap);

    void onPictureDataBack(byte[] data);

    void onProgress(long duration);

    void onMaxDuration();

    void onError(int error);

    void onFinish(String outputPath);

    void onComplete(boolean validClip, long clipDuration);
}
