/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.recorder.supply;

import java.util.ArrayList;
import java.util.List;

/** The recorded clips; a max duration of Integer.MAX_VALUE means no limit. */
public class ClipManager {
    private int maxDuration = Integer.MAX_VALUE;
    private final List<String> videoPathList = new ArrayList<>();
    long duration;

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public List<String> getVideoPathList() {
        return videoPathList;
    }

    synchronized void add(String path, long clipDuration) {
        videoPathList.add(path);
        duration += clipDuration;
    }
}
