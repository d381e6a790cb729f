/* Stand-in for the Flutter engine (io.flutter embedding), which is not served here: only what the plugins call, plus the host side that the example and the tests drive. */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    boolean hasPlugin(String key);

    Registrar registrarFor(String pluginKey);

    interface Registrar {
        Activity activity();

        Context context();

        Context activeContext();

        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
