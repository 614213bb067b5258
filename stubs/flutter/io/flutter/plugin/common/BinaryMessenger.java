// Stand-in for the Flutter engine's BinaryMessenger (not served by any registry reached here).
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the handler registered for each channel name; the Dart side (the example, the tests)
 * reaches a channel's handler through {@link #handler(String)}.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The MethodCallHandler or StreamHandler registered for the channel, or null. */
    public Object handler(String channel) {
        return handlers.get(channel);
    }
}
