/*
 * Builds a CameraPlatformView for each Flutter platform-view request, passing it the messenger,
 * the view id and the decoded creation arguments.
 */
package cn.teltatra.camera_lib

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MyViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any): PlatformView {
        // This cast is unchecked for key and value types, and a non-Map value throws
        // ClassCastException.
        val creationParams = args as Map<String?, Any?>?
        //创建一个自定义的原生 View
        return CameraPlatformView(context, messenger, viewId, creationParams)
    }

}
