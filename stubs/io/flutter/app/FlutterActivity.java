/* Stand-in for the Flutter engine (io.flutter embedding), which is not served here: only what the plugins call, plus the host side that the example and the tests drive. */
package io.flutter.app;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.HostMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.HostViewRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

/** The v1 host activity: it owns the one messenger and view registry that all its registrars share. */
public class FlutterActivity extends Activity implements PluginRegistry {
    public final HostMessenger messenger = new HostMessenger();
    public final HostViewRegistry viewRegistry = new HostViewRegistry();
    private final Set<String> plugins = new HashSet<>();

    @Override
    public boolean hasPlugin(String key) {
        return plugins.contains(key);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        // A key already registered is added again here, unlike Flutter, which throws
        // IllegalStateException.
        plugins.add(pluginKey);
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context context() {
                return getApplicationContext();
            }

            @Override
            public Context activeContext() {
                return FlutterActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return viewRegistry;
            }
        };
    }
}
