package com.braletor.bmc.lightTrip;

import static com.braletor.bmc.lightTrip.Host.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.braletor.bmc.lightTrip.Util.ModelCheckUtil;
import com.google.gson.Gson;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * 60 bytes of 080c pairs followed by 20 bytes of ab, 80 bytes in all; the last 20 bytes
     * reappear unchanged in the settings frame checked below.
     */
    static final String SETUP_DATA = "080c".repeat(30) + "ab".repeat(20);
    /**
     * 16 distinct bytes followed by 44 bytes of 1a, 60 bytes in all, so any byte out of place
     * changes the expected frame.
     */
    static final String SETTINGS = "0a0b0c0d0e0f10111213141516171819"  + "1a".repeat(44);

    final Host host = new Host();
    CloudServer server;

    @Before
    public void deviceDataInTheMap() {
        host.connect(LinkTest.ADDRESS, true);
        // The count frame carries 0a010000; read low byte first this is 0x010a, or 266, the count
        // the server later reports.
        host.notify(LinkTest.FLAG, LinkTest.CONFIG, frame("a55a81260040" + "11".repeat(38)),
                frame("a55a81040049" + "0a010000"), frame("a55a81500043" + SETUP_DATA), LinkTest.SUMMARY,
                LinkTest.CURVE, LinkTest.RECORD_END);
        host.call("initIp", "initIp", "127.0.0.1");
        // Clearing here means host.sent() in a test sees only the writes made by that test.
        host.written.clear();
    }

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Closes any running server first, so one test can swap servers, as the update test does.
     */
    void startServer(byte[] firmware, String newSettings) throws IOException {
        if (server != null) {
            server.close();
        }
        // The hex settings become bytes; null means the server has no new settings.
        server = new CloudServer(firmware, newSettings == null ? null : ModelCheckUtil.toByteArray(newSettings));
    }

    /**
     * Gson returns a Map here; the answers compared in these tests hold only strings.
     */
    static Map<?, ?> json(Object answer) {
        return new Gson().fromJson((String) answer, Map.class);
    }

    @Test
    public void getTcpIpPicksTheAddressThatAnswers() throws IOException {
        // No server is listening yet, so no address answers and the call answers null.
        assertNull(host.call("getTcpIP", "tcpList", java.util.List.of("127.0.0.1")));
        startServer(null, null);
        assertEquals("127.0.0.1", host.call("getTcpIP", "tcpList", java.util.List.of("127.0.0.3", "127.0.0.1")));
    }

    @Test
    public void summariesGoUpWhenTheServerIsBehind() throws IOException {
        startServer(null, null);
        assertEquals(Map.of("tcpCount", "0", "hexCount", "00000000"), json(host.call("tcpCode")));
        // With flag 100 the call only reports the server's code, which is still 00000000.
        assertEquals(Map.of("tcpCode", "00000000"), json(host.call("uploadSummary", "flag", "100")));

        // The server is behind, so the call answers uploadFlag 1 and writes the server's count
        // back to the device.
        assertEquals(Map.of("uploadFlag", "1"), json(host.call("uploadSummary", "flag", "0")));
        assertEquals(frame("a55a08040049" + "00000000"), host.sent());

        host.call("uploadSummary", "flag", "1");
        // After flag 1 the server holds the device's count: 266 decimal, 0000010a in hex.
        assertEquals(Map.of("tcpCount", "266", "hexCount", "0000010a"), json(host.call("tcpCode")));
        // Once the server is up to date, flag 0 answers an empty object.
        assertEquals(Map.of(), json(host.call("uploadSummary", "flag", "0")));
    }

    @Test
    public void newSettingsOnTheServerReachTheDeviceOnce() throws IOException {
        startServer(null, SETTINGS);
        assertEquals(Map.of("uploadFlag", "2"), json(host.call("uploadSetup", "flag", "1")));
        // Expected bytes: 0a0b from the server, then byte 16 of SETTINGS (1a) in place of byte 2,
        // then bytes 3 onward, giving 0a0b1a0d0e0f….
        String settings = SETTINGS.substring(0, 4) + SETTINGS.substring(32, 34) + SETTINGS.substring(6);
        // 60 bytes of settings, the device's last 20 setup bytes and 8 zero bytes make 88 bytes.
        assertEquals(frame("a55a02580043" + settings + SETUP_DATA.substring(120) + "00".repeat(8)), host.sent());

        // The second call answers 1 and writes nothing, so the settings reach the device only
        // once.
        assertEquals(Map.of("uploadFlag", "1"), json(host.call("uploadSetup", "flag", "1")));
        assertEquals("", host.sent());
    }

    @Test
    public void updateAsksWhetherTheServerHasFirmware() throws IOException {
        startServer(new byte[384], null);
        // A server holding firmware answers "update" for flag "false"; any other flag value
        // answers null.
        assertEquals("update", host.call("update", "flag", "false"));
        assertNull(host.call("update", "flag", "false2"));
        startServer(null, null);
        // Without firmware the answer is "fileCountErr".
        assertEquals("fileCountErr", host.call("update", "flag", "false"));
    }

    @Test
    public void updateDownloadsTheFirmwareAndWritesItToTheDevice() throws IOException, InterruptedException {
        // The i*7 pattern makes every packet different, so a misplaced packet shows in the hex.
        byte[] firmware = new byte[1100];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        startServer(firmware, null);
        String hex = MainActivity.toHexString(firmware);

        // 1100 bytes need 9 packets of 128, because 8 packets hold only 1024 bytes.
        assertEquals("success9", host.call("update", "flag", "true"));
        assertEquals(java.util.List.of(4, 5, 6), server.packetSerials);
        assertEquals(hex, host.map().get("packetStr"));
        // The start frame carries the packet count 9 low byte first, as 0900.
        assertEquals(frame("a55a07080049" + "0900" + "0000" + "55aaaa55"), host.sent());
        host.call("writeUpdateCode", "count", "7");
        // Packet 7 covers bytes 896 to 1023, which are hex characters 1792 to 2047.
        assertEquals(frame("a55a0784004a" + "07000000" + hex.substring(1792, 2048)), host.sent());
        host.call("writeUpdateCode", "count", "8");
        // The last packet holds the 76 bytes from 1024 to 1099 and is padded with 52 ff bytes up
        // to 128.
        assertEquals(frame("a55a0784004a" + "08000000" + hex.substring(2048) + "ff".repeat(52)), host.sent());
        assertEquals(hex, host.map().get("packetStr"));
        // After 10 idle seconds the firmware is dropped from the map, and a second GATT shows the
        // app connected again.
        LinkTest.idle(10000);
        assertNull(host.map().get("packetStr"));
        assertEquals(2, shadowOf(host.device("M1A-01", LinkTest.ADDRESS)).getBluetoothGatts().size());
    }
}
