/*
 * Stand-in for the file Flutter's tool writes into an app: this app uses no plugins, so none is
 * registered.
 */
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterActivity registry) {
    }
}
