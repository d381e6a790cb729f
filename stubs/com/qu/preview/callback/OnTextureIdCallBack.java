/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.qu.preview.callback;

public interface OnTextureIdCallBack {
    int onScaledIdBack(int scaledId, int textureWidth, int textureHeight, float[] matrix);

    void onTextureDestroyed();

    int onTextureIdBack(int textureId, int textureWidth, int textureHeight, float[] matrix);
}
