package com.braletor.bmc.lightTrip;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

/**
 * The Flutter host's part, and no more: launches MainActivity, prints each event it sends, and
 * sends the calls of a text file (system property "calls"), printing each answer. A line of the
 * file is a method name, then optionally a JSON object of its arguments. Not part of the test run:
 * start it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.listen(event -> System.out.println("event: " + event));
        String calls = System.getProperty("calls", "example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Map<String, Object> arguments = new HashMap<>();
            if (space > 0) {
                Map<?, ?> json = new Gson().fromJson(line.substring(space), Map.class);
                // as Flutter's codec gives them: whole numbers as Integer
                json.forEach((key, value) -> arguments.put((String) key,
                        value instanceof Double && (Double) value % 1 == 0
                                ? (Object) ((Double) value).intValue() : value));
            }
            System.out.println(method + " -> " + host.call(method, arguments));
        }
    }
}
