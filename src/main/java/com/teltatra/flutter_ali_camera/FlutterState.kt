/*
 * Bundles the context, messenger and view registry of one attachment. startListening must run
 * before Dart calls arrive, since it registers the camera SDK, the native view factory and the
 * channel handler.
 */
package com.teltatra.flutter_ali_camera

import android.content.Context
import com.aliyun.sys.AlivcSdkCore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterState(
    val context: Context,
    val binaryMessenger: BinaryMessenger,
    private val platformViewRegistry: PlatformViewRegistry
) {

    /**
     * Flutter routes calls by this name, so it must match the channel name the Dart side uses.
     */
    private val methodChannel: MethodChannel = MethodChannel(binaryMessenger, "flutter_ali_camera")

    fun startListening(methodCallHandler: CameraMethodHandler) {
        AlivcSdkCore.register(context)
        AlivcSdkCore.setLogLevel(AlivcSdkCore.AlivcLogLevel.AlivcLogDebug)
        // Each Dart platform view of type "com.teltatra.cameraLib" gets its own AliCameraView,
        // built with that view's id and creation arguments.
        platformViewRegistry.registerViewFactory(
            "com.teltatra.cameraLib", object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
                    return AliCameraView(context, binaryMessenger, viewId, args)
                }
            })
        methodChannel.setMethodCallHandler(methodCallHandler)
    }

    fun stopListening() {
        methodChannel.setMethodCallHandler(null)
    }
}
