/*
 * Answers method-channel calls from Dart: "getPlatformVersion" returns "Android " followed by the
 * device's release string, and any other method name is reported back as not implemented.
 */
package com.teltatra.flutter_ali_camera

import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CameraMethodHandler(private val flutterState: FlutterState) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            else -> result.notImplemented()
        }
    }
}
