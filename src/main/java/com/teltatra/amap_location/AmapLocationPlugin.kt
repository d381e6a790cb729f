/*
 * Registers the plugin through both the embedding's onAttachedToEngine and the older registerWith
 * entry point. Each path builds a FlutterState from the context, messenger and view registry, then
 * starts listening with a new AMapHandler.
 */
package com.teltatra.amap_location

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.PluginRegistry

class AmapLocationPlugin: FlutterPlugin {

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext
        val binaryMessenger = flutterPluginBinding.getBinaryMessenger()
        val platformViewRegistry = flutterPluginBinding.platformViewRegistry
        flutterState = FlutterState(context, binaryMessenger, platformViewRegistry)
        flutterState?.startListening(AMapHandler(flutterState!!))
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Only detaches the channel handler.
        flutterState?.stopListening()
    }

    companion object {
        /**
         * Held in the companion object, so every plugin instance shares it, and the latest attach
         * or registerWith replaces it.
         */
        private var flutterState: FlutterState? = null

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val context = registrar.context()
            val messenger = registrar.messenger()
            val registry = registrar.platformViewRegistry()
            flutterState = FlutterState(context, messenger, registry)
            flutterState?.startListening(AMapHandler(flutterState!!))
        }
    }
}
