/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.qupai.import_core;

import android.content.Context;

import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoClip;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class AliyunImportCreator {
    public static Importer getImportInstance(Context context) {
        return new Importer();
    }

    /** Collects clips and output parameters and writes them to a project file. */
    public static class Importer {
        private final List<AliyunVideoClip> clips = new ArrayList<>();
        private AliyunVideoParam videoParam = new AliyunVideoParam();

        public void addMediaClip(AliyunVideoClip clip) {
            clips.add(clip);
        }

        public AliyunVideoParam getVideoParam() {
            return videoParam;
        }

        public void setVideoParam(AliyunVideoParam param) {
            videoParam = param;
        }

        /** One "clip" line per clip (source, start, end), then the output size; returns the file's path. */
        public String generateProjectConfigure() {
            try {
                File project = File.createTempFile("aliyun-project", ".txt");
                try (PrintWriter out = new PrintWriter(project, "UTF-8")) {
                    for (AliyunVideoClip clip : clips) {
                        out.println("clip\t" + clip.source + "\t" + clip.startTime + "\t" + clip.endTime);
                    }
                    out.println("size\t" + videoParam.outputWidth + "\t" + videoParam.outputHeight);
                }
                return project.getPath();
            } catch (IOException e) {
                return null;
            }
        }

        public void release() {
            clips.clear();
        }
    }
}
