// Stand-in for the Flutter messenger: it holds each channel's handler by name and lets the Dart
// side's caller send a call to a channel, with no codec in between.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that takes a MethodCall directly, unlike Flutter's BinaryMessenger interface, which
 * sends encoded bytes.
 */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** Delivers a call as the Dart side sends it; a channel with no handler answers notImplemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }
}
