/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.editor;

public abstract class EditorCallBack {
    public abstract int onCustomRender(int srcTextureID, int width, int height);

    public abstract void onPlayProgress(long playTime, long streamPlayTime);

    public abstract void onError(int errorCode);

    public abstract void onEnd(int state);

    public abstract void onDataReady();

    public abstract int onTextureRender(int srcTextureID, int width, int height);
}
