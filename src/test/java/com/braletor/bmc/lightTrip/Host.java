package com.braletor.bmc.lightTrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Flutter host's Dart side for the tests and the example: launches MainActivity, listens
 * on the event channel and sends calls on the method channel.
 */
public class Host {
    static final String METHOD_CHANNEL = "flutter.bmc.mini/method";
    static final String EVENT_CHANNEL = "flutter.bmc.mini/event";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    final List<Object> events = new ArrayList<>();

    Host() {
        listen(events::add);
    }

    void listen(EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) messenger.handler(EVENT_CHANNEL)).onListen(null, sink);
    }

    /** Calls a method with its arguments given as name, value pairs; returns its answer or null. */
    Object call(String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return call(method, arguments);
    }

    Object call(String method, Map<String, Object> arguments) {
        Object[] answer = new Object[1];
        ((MethodChannel.MethodCallHandler) messenger.handler(METHOD_CHANNEL))
                .onMethodCall(new MethodCall(method, arguments), result -> answer[0] = result);
        return answer[0];
    }
}
