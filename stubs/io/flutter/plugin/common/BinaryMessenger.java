/* Stand-in for the Flutter engine (io.flutter embedding), which is not served here: only what the plugins call, plus the host side that the example and the tests drive. */
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries ByteBuffer messages to a BinaryMessageHandler; here MethodCalls go
 * straight to a MethodCallHandler.
 */
public interface BinaryMessenger {
    /** Routes calls on the channel to the handler, or stops routing them when it is null. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a call that a plugin invokes on the channel back to the app. */
    void send(String channel, MethodCall call);
}
