// Stand-in for Flutter's Android embedding, which Maven Central does not serve: just what MainActivity calls.
// Here it joins each channel's platform side to the Dart side, which the caller of send and
// setDartHandler plays.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class handing MethodCall objects straight to handlers on the calling thread, where Flutter's
 * is an interface carrying encoded ByteBuffer messages between platform and Dart.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    /** The Dart side calls a method; with no platform handler it is not implemented, as for a missing plugin. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(call, reply);
    }

    /** The Dart side listens on a channel for the platform's invokeMethod calls. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    void invokeDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        // invokeMethod without a callback: a call nothing listens for is dropped, and replies go nowhere.
        if (handler != null) handler.onMethodCall(call, new MethodChannel.Result() {
            @Override public void success(Object result) {}
            @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
            @Override public void notImplemented() {}
        });
    }
}
