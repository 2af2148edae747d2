// Stand-in for the Flutter messenger, which no registry here serves: a channel's handler is kept
// under its name, and invokeMethod is how the Dart side's call reaches it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
