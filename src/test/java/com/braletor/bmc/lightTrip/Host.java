package com.braletor.bmc.lightTrip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;

import com.braletor.bmc.lightTrip.Util.ModelCheckUtil;
import com.google.gson.Gson;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Flutter host's Dart side for the tests and the example: launches MainActivity, listens
 * on the event channel and sends calls on the method channel. Plays the device too, through
 * Robolectric's Bluetooth shadows: it records every packet the app writes to 0000fff2 and notifies
 * frames on 0000fff1.
 */
public class Host {
    static final String METHOD_CHANNEL = "flutter.bmc.mini/method";
    static final String EVENT_CHANNEL = "flutter.bmc.mini/event";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    final List<Object> events = new ArrayList<>();
    final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    /** Every packet the app wrote to the device, as hex. */
    final List<String> written = new ArrayList<>();
    BluetoothGatt gatt;
    /** Whether the last call was answered. */
    boolean answered;
    BluetoothGattCharacteristic notifier;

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
        answered = false;
        ((MethodChannel.MethodCallHandler) messenger.handler(METHOD_CHANNEL))
                .onMethodCall(new MethodCall(method, arguments), result -> {
                    answer[0] = result;
                    answered = true;
                });
        return answer[0];
    }

    @SuppressWarnings("unchecked")
    Map<String, String> map() {
        return new Gson().fromJson((String) call("getMap"), Map.class);
    }

    BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The app connects to the device; it finds the services once {@code discoverable}. */
    void connect(String address, boolean discoverable) {
        BluetoothDevice device = device("M1A-01", address);
        call("disabled");
        call("connectBlueTooth", "address", address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fff2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(MainActivity.toHexString(value));
                return super.setValue(value);
            }
        });
        notifier = new BluetoothGattCharacteristic(uuid("fff1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        if (discoverable) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).allowCharacteristicNotification(notifier);
        shadowOf(gatt).notifyConnection(address);
    }

    /** The device notifies each piece of hex in turn. */
    void notify(String... pieces) {
        for (String piece : pieces) {
            notifier.setValue(ModelCheckUtil.toByteArray(piece));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier);
        }
    }

    /** The frame with its CRC appended, low byte first. */
    static String frame(String withoutCrc) {
        String crc = String.format("%4s", ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(withoutCrc))).replace(' ', '0');
        return withoutCrc + crc.substring(2) + crc.substring(0, 2);
    }

    /** What the app wrote to the device since the last look, checking its packets of at most 20 bytes. */
    String sent() {
        for (String packet : written) {
            assertTrue(packet, packet.length() <= 40);
        }
        String sent = String.join("", written);
        written.clear();
        return sent;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
