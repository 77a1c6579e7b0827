// Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine is not rebuilt here):
// onCreate makes an engine and hands it to configureFlutterEngine, as the real one does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    // The default configureFlutterEngine is empty, unlike Flutter's, which registers generated
    // plugins.
    configureFlutterEngine(flutterEngine);
  }

  /** Subclasses register their platform channels here. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  /** The engine made in onCreate, through which the Dart side's caller reaches the channels. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
