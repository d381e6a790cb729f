/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.sys;

import android.content.Context;

public class AlivcSdkCore {
    public enum AlivcLogLevel { AlivcLogDebug }

    public static Context registeredContext;
    public static AlivcLogLevel logLevel;

    public static void register(Context context) {
        registeredContext = context;
    }

    public static void setLogLevel(AlivcLogLevel level) {
        logLevel = level;
    }
}
