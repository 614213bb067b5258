// Stand-in for the Flutter engine's MethodCall (not served by any registry reached here).
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A call from the Dart side: the method's name and its arguments as Flutter's codec gives them
 * (a Map of named arguments, or null).
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
