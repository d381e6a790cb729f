/*
 * Creates a FlutterState through either the legacy registrar or the embedding plugin binding, then
 * starts it listening with a CameraMethodHandler built on that same state; detaching from the
 * engine stops listening and drops the state.
 */
package com.teltatra.flutter_ali_camera

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.PluginRegistry

class FlutterAliCameraPlugin: FlutterPlugin {

    companion object {
        /**
         * Kept in the companion object, so each new attachment replaces whatever state was stored
         * before.
         */
        private var flutterState: FlutterState? = null

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            flutterState = FlutterState(
                registrar.context(),
                registrar.messenger(),
                registrar.platformViewRegistry()
            )
            flutterState?.startListening(CameraMethodHandler(flutterState!!))
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        flutterState = FlutterState(
            flutterPluginBinding.applicationContext,
            flutterPluginBinding.binaryMessenger,
            flutterPluginBinding.platformViewRegistry
        )
        flutterState?.startListening(CameraMethodHandler(flutterState!!))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler before nulling the field stops the channel from dispatching calls
        // into a discarded state.
        flutterState?.stopListening()
        flutterState = null
    }
}
