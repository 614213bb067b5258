// Stand-in for the registrant that the Flutter tool generates (not served by any registry reached
// here).
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * What the Flutter tool generates for an app with no plug-ins: it registers nothing.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
