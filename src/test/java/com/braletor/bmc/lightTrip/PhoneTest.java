/*
 * Tests the calls that deal with the phone itself: the permission and settings screens the app
 * opens, the Bluetooth and GPS state answers, the auto-start screen opened by brand, sharing the
 * report image, and the sums computed from hex event strings. ShadowActivity records each intent
 * started and each permission requested, and each getNextStartedActivity call takes one recorded
 * intent off the queue.
 */
package com.braletor.bmc.lightTrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    final Host host = new Host();
    final ShadowActivity activity = shadowOf(host.activity);

    @Test
    public void permissionsAndSettingsScreensAreAskedFor() {
        // Opens this package's app details screen.
        host.call("getPermission");
        Intent details = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.braletor.bmc.lightTrip"), details.getData());

        host.call("getLocationPermission");
        // Asks for the three Bluetooth permissions in exactly this order.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT}, activity.getLastRequestedPermission().requestedPermissions);

        host.call("openBuleTooth");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, activity.getNextStartedActivity().getAction());
        // With flag true the call answers null and opens the location settings instead of
        // reporting the state.
        assertNull(host.call("getGPSState", "flag", true));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity.getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothAndGpsStatesAreAnswered() {
        // The Robolectric adapter starts disabled, so the first answer is OFF.
        assertEquals("OFF", host.call("disabled"));
        shadowOf(host.adapter).setEnabled(true);
        assertEquals("ON", host.call("disabled"));

        LocationManager location = host.activity.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With flag false the call answers the GPS provider's state as a Boolean.
        assertEquals(true, host.call("getGPSState", "flag", false));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, host.call("getGPSState", "flag", false));
    }

    @Test
    public void ignoreOpensTheAutoStartScreenOfKnownBrandsOnly() {
        ShadowBuild.setBrand("Xiaomi");
        host.call("ignore");
        // For brand Xiaomi the call opens the MIUI auto-start activity.
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                activity.getNextStartedActivity().getComponent().getClassName());
        ShadowBuild.setBrand("unknown");
        host.call("ignore");
        // An unknown brand starts no activity at all.
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void sendReportSharesTheReportImage() {
        host.call("sendReport");
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is report.png in the app's external files directory.
        assertEquals(Uri.fromFile(new File("/storage/emulated/0/Android/data/com.braletor.bmc.lightTrip/files/report.png")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eventDataSumsUpTheNights() {
        // Two nights separated by a comma, each an 8-character date followed by 4-character hex
        // groups.
        String nights = "20240301" + "14b4" + "1878" + "," + "20240302" + "103c";
        String leaks = "00001eb4" + "0000643c" + "00000078";
        Object[] arguments = {"preEvent", nights, "hpyEvent", "a".repeat(36), "leaEvent", leaks,
                "apnEvent", "a".repeat(72), "csaEvent", "a".repeat(18), "flag", false};
        // With flag false the call answers thirteen values as strings.
        assertEquals("[\"10.3\",\"12\",\"3.5\",\"2.5\",\"1.0\",\"0.5\",\"47.5\",\"60\",\"0.3\",\"100\",\"360\",\"1\","
                + "\"11400\"]", host.call("getEventData", arguments));
        // The array ends with the flag pair, so the last element is the flag value; setting it
        // true makes the answer a single value.
        arguments[arguments.length - 1] = true;
        assertEquals("[\"1\"]", host.call("getEventData", arguments));
        // An empty preEvent answers an empty list.
        assertEquals("[]", host.call("getEventData", "preEvent", "", "flag", false));
    }

    @Test
    public void preTimeCountsTheMinutesOfTherapyLevels() {
        assertEquals(60, host.call("getPreTime", "preEvent", "0a1e141e04ff"));
        // An empty preEvent answers -1, not 0.
        assertEquals(-1, host.call("getPreTime", "preEvent", ""));
    }
}
