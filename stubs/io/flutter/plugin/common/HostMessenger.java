/* Stand-in for the Flutter engine (io.flutter embedding), which is not served here: only what the plugins call, plus the host side that the example and the tests drive. */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** The engine's messenger: one handler per channel name, and one listener for what plugins invoke back. */
public class HostMessenger implements BinaryMessenger {
    public interface Listener {
        void invoked(String channel, MethodCall call);
    }

    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public Listener listener;

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (listener != null) {
            listener.invoked(channel, call);
        }
    }

    /**
     * Sends a call from the app; false when no handler listens on the channel, so no reply comes.
     * A handler that throws replies an error with code "error" and the exception's message.
     */
    public boolean call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // As Flutter's engine does: a handler that throws replies an error.
            result.error("error", e.getMessage(), null);
        }
        return true;
    }
}
