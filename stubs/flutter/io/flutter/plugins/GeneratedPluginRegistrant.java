// Stand-in for the file Flutter's tooling generates from the app's plugins; the plugins are not
// part of this project, so it registers nothing.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
