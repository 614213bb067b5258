package com.braletor.bmc.lightTrip;

import static com.braletor.bmc.lightTrip.Host.frame;
import static com.braletor.bmc.lightTrip.MainActivity.encode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String STATUS_DATA = "01000000" + "01" + "00".repeat(17) + "3412" + "0500" + "05" + "00".repeat(5);
    static final String CONFIG = frame("a55a81800041" + encode("BMC-MINI-A01") + "00".repeat(8) + "0203"
            + "00".repeat(8) + "0500" + "00".repeat(96));
    static final String FLAG = frame("a55a81900042" + encode("BMC-MINI") + encode("M1A20230001ABCDEFGHIJKL") + "00"
            + encode("1.02.03") + "00".repeat(105));
    static final String SUMMARY = frame("a55a88480049" + "e807030f00000000" + "4800" + "0102" + "00".repeat(16)
            + "0a010000" + "00".repeat(40));
    static final String CURVE = frame("a55a880c004a" + "0102010000000000" + "14141414");
    static final String RECORD_END = frame("a55a880400500102" + "0000");

    final Host host = new Host();

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Object read(String type) {
        return host.call("readData", "flag", "1", "type", type);
    }

    @Test
    public void scanListsOnlyTheTherapyDevicesAndRemoveDeviceDropsOne() {
        host.call("disabled");
        host.call("scanBlueTooth");
        BluetoothAdapter.LeScanCallback scan = shadowOf(host.adapter).getSingleLeScanCallback();
        scan.onLeScan(host.device("M1A-01", ADDRESS), -40, new byte[0]);
        scan.onLeScan(host.device("7AB", "00:11:22:33:44:66"), -40, new byte[0]);
        scan.onLeScan(host.device("Headset", "00:11:22:33:44:77"), -40, new byte[0]);
        String devices = (String) host.call("scanBlueTooth");
        assertTrue(devices, devices.contains("\"name\":\"M1A-01\"") && devices.contains("\"name\":\"7AB\""));
        assertFalse(devices, devices.contains("Headset"));

        host.call("removeDevice", "deviceList", "[{\"address\":\"" + ADDRESS + "\",\"name\":\"M1A-01\"}]");
        devices = (String) host.call("scanBlueTooth");
        assertFalse(devices, devices.contains("M1A-01"));
        assertTrue(devices, devices.contains("7AB"));
    }

    @Test
    public void connectDiscoversTheServicesKeepsTheHeartbeatAndDisconnects() {
        host.connect(ADDRESS, true);
        shadowOf(host.gatt).notifyConnection(ADDRESS);
        assertEquals(List.of("5", "5"), host.events);
        assertEquals("2", host.call("discoveredStatus"));
        assertEquals("2", host.call("connectState"));
        host.call("changeMtu", "mtu", 247);

        idle(1500);
        assertEquals(List.of("a55a060000002cd6"), host.written);
        host.call("cancelHeart");
        idle(4500);
        assertEquals(1, host.written.size());

        host.call("disconnectBlueTooth", "address", ADDRESS);
        assertTrue(host.events.contains("4"));
        assertEquals("0", host.call("connectState"));
        assertEquals("1", host.call("discoveredStatus"));

        host.call("autoConnect", "bleIp", ADDRESS);
        assertEquals(2, shadowOf(host.device("M1A-01", ADDRESS)).getBluetoothGatts().size());
    }

    @Test
    public void aLinkLostBeforeDiscoveryAlsoSendsSix() {
        host.connect(ADDRESS, false);
        assertEquals("1", host.call("discoveredStatus"));
        shadowOf(host.gatt).notifyDisconnection(ADDRESS);
        assertEquals(List.of("6", "4"), host.events);

        host.events.clear();
        host.connect(ADDRESS, true);
        shadowOf(host.gatt).notifyDisconnection(ADDRESS);
        assertEquals(List.of("5", "4"), host.events);
    }

    @Test
    public void framesLandInTheMapAndDecodeThroughReadData() {
        host.connect(ADDRESS, true);
        String status = frame("a55a81200044" + STATUS_DATA);
        String setup = frame("a55a81500043" + "080c" + "00".repeat(78));
        String badCrc = frame("a55abf020042" + "0102");
        host.notify(status.substring(0, 30), status.substring(30) + "a55a86000000140b", CONFIG.substring(0, 6),
                CONFIG.substring(6), FLAG, setup,
                frame("a55a81040049" + "0a010000"), frame("a55abf400041" + "00".repeat(50) + "0501143d3c"
                        + "00".repeat(9)), badCrc.substring(0, badCrc.length() - 1) + "0", SUMMARY, CURVE);

        Map<String, String> map = host.map();
        assertEquals(status, map.get("a55a81200044"));
        assertFalse(map.containsKey("a55abf020042"));
        assertTrue(map.containsKey("a55a88480049" + "0a010000"));
        assertTrue(map.containsKey("4a01020100000000"));

        String sysStatus = (String) read("getSysStatus");
        assertTrue(sysStatus, sysStatus.contains("\"TreatFlag\":\"1\"") && sysStatus.contains("\"RunTime\":\"4660\"")
                && sysStatus.contains("\"UseTime\":\"0005\"") && sysStatus.contains("\"AddAlertFlag\":\"101\""));
        assertEquals(STATUS_DATA, read("getSysStatusCode"));
        String config = (String) read("getConfig");
        assertTrue(config, config.contains("\"uMachineType\":\"BMC-MINI-A01\"")
                && config.contains("\"uSustainMode\":\"00000101\""));
        String flag = (String) read("getSysFlag");
        assertTrue(flag, flag.contains("\"chID\":\"M1A20230001ABCDEFGHIJKL\"") && flag.contains("\"chVer\":\"1.02.03\\u0000\""));
        assertEquals("080c" + "00".repeat(78), read("getSystemSetUp"));
        assertEquals(setup, host.call("readData", "flag", "0"));
        assertTrue(((String) read("summaryDetail")).contains("uRecordNo"));
        assertEquals("[\"0266\",\"0a010000\"]", read("getSummaryCount"));
        String second = (String) read("sceondRow");
        assertTrue(second, second.contains("\"sec\":\"5\",\"min\":\"1\",\"Pressure\":\"20\",\"Spo2\":\"61\",\"PR\":\"60\""));
        assertEquals("empty", read("maskTest"));
        host.notify(frame("a55abf020042" + "0304"));
        assertEquals("0304", read("maskTest"));

        List<?> history = new Gson().fromJson((String) read("summaryHistory"), List.class);
        assertEquals("266", history.get(1));
        assertEquals("0a010000", history.get(2));
        assertEquals(SUMMARY, history.get(3));
        assertTrue((String) history.get(4), ((String) history.get(4)).contains("\"4a20240315\":\"[\\\"" + CURVE));
        String list = (String) read("summaryList");
        assertEquals("{\"pressuresData\":[\"" + CURVE + "\"],\"summaryData\":[\"" + SUMMARY + "\"]}", list);
        host.call("setSummary", "context", list);
        assertEquals(list, host.map().get("summaryUploadData"));
        assertEquals(SUMMARY, host.call("getCompareData", "dataBaseCountCode", "0a010000"));

        host.call("cleanSecondRaw");
        assertFalse(host.map().containsKey("a55abf400041"));
        host.call("cleanMap");
        assertEquals(Map.of("discoveredStatus", "2"), host.map());
    }

    @Test
    public void theDeviceStatusTreatmentAndEndOfLinkBecomeEvents() {
        host.connect(ADDRESS, true);
        host.events.clear();
        assertNull(host.call("getNum"));
        assertTrue(host.answered);
        host.notify(frame("a55a82210044" + STATUS_DATA + "00"), frame("a55a82020046" + "0100"),
                frame("a55a82020046" + "0000"), frame("a55a8704004a" + "2c010000"));
        assertEquals(3, host.events.size());
        assertTrue((String) host.events.get(0), ((String) host.events.get(0)).contains("\"RunTime\":\"4660\""));
        assertEquals(Arrays.asList("1", "2"), host.events.subList(1, 3));
        assertEquals(300, host.call("getNum"));

        host.notify(frame("a55abe000000"));
        assertTrue(host.events.contains("3"));
        assertEquals("0", host.call("connectState"));
    }

    @Test
    public void theLastSummaryOfAReadEndsIt() {
        host.connect(ADDRESS, true);
        host.notify(SUMMARY, RECORD_END);
        host.call("getMaxSummary");
        assertEquals(RECORD_END, host.map().get("maxSummary"));
        host.notify(RECORD_END);
        assertEquals("readEnd", host.events.get(host.events.size() - 1));

        host.call("setTestVal", "flag", false);
        assertFalse(host.map().containsKey("500102"));
        host.call("setTestVal", "flag", true);
        assertTrue(host.map().containsKey("a55a88480049" + "0a010000"));
    }
}
