/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.recorder.supply;

import android.view.SurfaceView;

import com.aliyun.svideo.sdk.external.struct.common.VideoQuality;
import com.aliyun.svideo.sdk.external.struct.effect.EffectFilter;
import com.aliyun.svideo.sdk.external.struct.recorder.CameraType;
import com.aliyun.svideo.sdk.external.struct.recorder.MediaInfo;
import com.qu.preview.callback.OnFrameCallBack;
import com.qu.preview.callback.OnTextureIdCallBack;

import java.io.File;
import java.io.IOException;

/**
 * Keeps every setting it is given. There is no camera here, so a clip is an empty file at the
 * output path; a clip ends at once on stopRecording, or when the clips reach the max duration, and
 * is then reported from a thread of its own.
 */
public class AliyunIRecorder {
    public MediaInfo mediaInfo;
    public VideoQuality videoQuality;
    public int videoBitrate;
    public int gop;
    public int focusMode;
    public CameraType camera;
    public boolean beautyStatus;
    public int beautyLevel;
    public EffectFilter filter;
    public SurfaceView displayView;
    public String outputPath;
    public boolean previewing;
    public boolean destroyed;
    public RecordCallback callback;
    private final ClipManager clipManager = new ClipManager();
    private String clipPath;
    private long clipStart;
    private Thread limit;

    public void setMediaInfo(MediaInfo info) { mediaInfo = info; }

    public void setVideoQuality(VideoQuality quality) { videoQuality = quality; }

    public void setVideoBitrate(int bitrate) { videoBitrate = bitrate; }

    public void setGop(int gop) { this.gop = gop; }

    public void setFocusMode(int mode) { focusMode = mode; }

    public void setCamera(CameraType type) { camera = type; }

    public void switchCamera() { camera = camera == CameraType.BACK ? CameraType.FRONT : CameraType.BACK; }

    public void setBeautyStatus(boolean on) { beautyStatus = on; }

    public void setBeautyLevel(int level) { beautyLevel = level; }

    public void applyFilter(EffectFilter filter) { this.filter = filter; }

    public void setDisplayView(SurfaceView view) { displayView = view; }

    public void setRecordCallBack(RecordCallback callback) { this.callback = callback; }

    /**
     * The callback is dropped here, so it never gets a frame, unlike the Aliyun recorder, which
     * hands it each preview frame.
     */
    public void setOnFrameCallback(OnFrameCallBack callback) { }

    /**
     * The callback is dropped here too, so it is never called, while the Aliyun recorder calls it
     * with each frame's texture.
     */
    public void setOnTextureIdCallback(OnTextureIdCallBack callback) { }

    public void setOutputPath(String path) { outputPath = path; }

    public ClipManager getClipManager() { return clipManager; }

    public void startPreview() { previewing = true; }

    public void stopPreview() { previewing = false; }

    public synchronized void startRecording() {
        if (clipPath != null || destroyed) {
            return;
        }
        try {
            File file = new File(outputPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(-1);
            }
            return;
        }
        clipPath = outputPath;
        clipStart = System.currentTimeMillis();
        long max = clipManager.getMaxDuration();
        long left = max == Integer.MAX_VALUE ? Long.MAX_VALUE : Math.max(0, max - clipManager.duration);
        limit = new Thread(() -> {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                return;
            }
            endClip(true);
        });
        limit.start();
    }

    public void stopRecording() {
        endClip(false);
    }

    /** Ends the current clip at once (nothing when none records); its callbacks run on a thread of their own. */
    private void endClip(boolean maxReached) {
        String path;
        long elapsed;
        synchronized (this) {
            if (clipPath == null || (maxReached && Thread.currentThread() != limit)) {
                return;
            }
            limit.interrupt();
            path = clipPath;
            elapsed = System.currentTimeMillis() - clipStart;
            clipPath = null;
            clipManager.add(path, elapsed);
        }
        RecordCallback cb = callback;
        if (cb != null) {
            new Thread(() -> {
                cb.onProgress(elapsed);
                if (maxReached) {
                    cb.onMaxDuration();
                }
                cb.onComplete(true, elapsed);
            }).start();
        }
    }

    public void finishRecording() {
        if (callback != null) {
            callback.onFinish(outputPath);
        }
    }

    public void destroy() {
        destroyed = true;
        previewing = false;
    }
}
