// Stand-in for the Flutter engine's io.flutter.Log (not served by any registry reached here).
package io.flutter;

/**
 * Flutter's logging front: passes each message on to android.util.Log.
 */
public final class Log {
    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
