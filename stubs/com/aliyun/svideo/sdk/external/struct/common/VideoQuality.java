/* Stand-in for the Aliyun short-video SDK (a camera device and a video renderer), which is not served here: only what camera_lib and flutter_ali_camera call. */
package com.aliyun.svideo.sdk.external.struct.common;

public enum VideoQuality { HD, SD, LD }
