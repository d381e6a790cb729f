/*
 * Registers the camera platform-view factory under a fixed view type, once per registry.
 */
package cn.teltatra.camera_lib

import io.flutter.plugin.common.PluginRegistry

class CameraFlutterPlugin {
    companion object {
        fun registerWith(registry: PluginRegistry) {
            val key = CameraFlutterPlugin::class.java.canonicalName

            // The class's canonical name is the registry key, so a repeat call returns before
            // registering twice.
            if (registry.hasPlugin(key)) {
                return
            }
            val registrar = registry.registrarFor(key)


            registrar.platformViewRegistry()
                    .registerViewFactory(
                            "cn.hwwwwh.flutter.plugins/CameraView",
                            MyViewFactory(registrar.messenger())
                    )
        }
    }

}
