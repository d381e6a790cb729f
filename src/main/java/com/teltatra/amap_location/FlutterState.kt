/*
 * Bundles the context, messenger and view registry the plugin needs and owns the "amap_location"
 * channel. startListening wires up both the map view factory and the location handler.
 */
package com.teltatra.amap_location

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterState(
    val context: Context,
    val binaryMessenger: BinaryMessenger,
    val platformViewRegistry: PlatformViewRegistry
) {

    /**
     * Created together with the object, so it already exists before startListening; AMapHandler
     * also uses it to push location results to Dart.
     */
    val methodChannel: MethodChannel = MethodChannel(binaryMessenger, "amap_location")
    fun startListening(methodCallHandler: AMapHandler) {
        // Dart must create the view with type "com.teltatra.mapView"; each view then listens on
        // "com.teltatra.mapView/map_view_<id>".
        platformViewRegistry.registerViewFactory(
            "com.teltatra.mapView",
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                // Uses the context Flutter passes for this view rather than the stored one, and
                // builds a separate AMapView for each view.
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
                    return AMapView(context, binaryMessenger, viewId, args)
                }
            })
        methodChannel.setMethodCallHandler(methodCallHandler)
    }

    fun stopListening() {
        // Clears only the channel handler; the view factory registration is left as it is.
        methodChannel.setMethodCallHandler(null)
    }
}
