// Stand-in for the Flutter engine: no Dart VM runs, it only carries the channels' messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Constructed without a Context, unlike Flutter's FlutterEngine, whose constructors all require
 * one.
 */
public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
