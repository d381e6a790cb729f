/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.qupai.editor.impl;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import com.aliyun.editor.EditorCallBack;
import com.aliyun.qupai.editor.AliyunIComposeCallBack;
import com.aliyun.svideo.sdk.external.struct.common.AliyunVideoParam;
import com.aliyun.svideo.sdk.external.struct.effect.EffectBean;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class AliyunEditorFactory {
    /** Compose error: the project, a clip or the music file is missing, or the output can't be written. */
    public static final int COMPOSE_ERROR = -2;
    /** Editors created and not yet destroyed. */
    public static int liveEditors;

    /**
     * The callback is ignored here, so no progress, error or end event ever reaches it, unlike the
     * Aliyun editor.
     */
    public static Editor creatAliyunEditor(Uri projectUri, EditorCallBack callBack) {
        liveEditors++;
        return new Editor(projectUri.getPath());
    }

    /** Reads the project file; composing writes a plain record of the clips, music and size. */
    public static class Editor {
        private final String projectPath;
        private List<String> project;
        private String music;

        Editor(String projectPath) {
            this.projectPath = projectPath;
        }

        /**
         * The view is not used, so nothing is drawn, whereas the Aliyun editor previews the
         * project on it.
         */
        public int init(SurfaceView view, Context context) {
            try {
                project = Files.readAllLines(new File(projectPath).toPath(), StandardCharsets.UTF_8);
                return 0;
            } catch (IOException e) {
                return COMPOSE_ERROR;
            }
        }

        public void applyMusic(EffectBean bean) {
            music = bean.path;
        }

        /** Frees what the editor holds; it is not used again. */
        public void onDestroy() {
            liveEditors--;
            project = null;
            music = null;
        }

        public void compose(AliyunVideoParam param, String outputPath, AliyunIComposeCallBack callBack) {
            new Thread(() -> {
                if (project == null || (music != null && !new File(music).exists())) {
                    callBack.onComposeError(COMPOSE_ERROR);
                    return;
                }
                for (String line : project) {
                    if (line.startsWith("clip\t") && !new File(line.split("\t")[1]).exists()) {
                        callBack.onComposeError(COMPOSE_ERROR);
                        return;
                    }
                }
                try (PrintWriter out = new PrintWriter(outputPath, "UTF-8")) {
                    for (String line : project) {
                        out.println(line);
                    }
                    out.println("music\t" + music);
                    out.println("output\t" + param.outputWidth + "\t" + param.outputHeight);
                } catch (IOException e) {
                    callBack.onComposeError(COMPOSE_ERROR);
                    return;
                }
                callBack.onComposeProgress(100);
                callBack.onComposeCompleted();
            }).start();
        }
    }
}
