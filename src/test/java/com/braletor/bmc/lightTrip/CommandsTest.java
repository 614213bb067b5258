/*
 * Tests that calls from the Flutter side reach the device as frames with their CRC, built by
 * Host.frame. The tests cover treatment start and stop, summary counts, the clock sync, settings
 * read and then written back, factory settings, and firmware from the assets sent packet by
 * packet. Each test connects first, and host.sent() returns and clears everything written since it
 * was last called.
 */
package com.braletor.bmc.lightTrip;

import static com.braletor.bmc.lightTrip.Host.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.braletor.bmc.lightTrip.Util.ModelCheckUtil;
import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * 128 bytes of ff, the expected size and contents of each asset packet.
     */
    static final String PACKET = "ff".repeat(128);

    final Host host = new Host();

    @Before
    public void connect() {
        host.connect(LinkTest.ADDRESS, true);
    }

    @Test
    public void commandsReachTheDeviceWithTheirCrc() {
        host.call("writeData", "context", "a55a02010046013537");
        host.call("startTreat");
        // The writeData context and startTreat must both produce this same frame, so one assertion
        // checks both writes.
        assertEquals(frame("a55a0201004601") + frame("a55a0201004601"), host.sent());
        host.call("stopTreat");
        assertEquals(frame("a55a0201004600"), host.sent());
        // 267 goes out as 266: 0x010a, written low byte first as 0a010000.
        host.call("setSummaryCode", "code", 267);
        assertEquals(frame("a55a08040049" + "0a010000"), host.sent());
        // In the same way 300 goes out as 299, which is 0x012b, written as 2b010000.
        host.call("compareSumaary", "dataBaseCode", "300");
        assertEquals(frame("a55a08040049" + "2b010000"), host.sent());

        Calendar now = Calendar.getInstance();
        host.call("syncDateTime");
        // The year is written low byte first (2024 is 0x07e8, written e807), and the month is
        // shifted by one because Calendar counts months from 0.
        String date = String.format("%02x%02x%02x%02x", now.get(Calendar.YEAR) & 0xff, now.get(Calendar.YEAR) >> 8,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        String sync = host.sent();
        assertTrue(sync, sync.startsWith("a55a02080045" + date) && ModelCheckUtil.checkStr(sync));
        // Hex characters 26 and 27 hold byte 13, the weekday counted from 0 for Sunday, since
        // Calendar's SUNDAY is 1.
        assertEquals("0" + (now.get(Calendar.DAY_OF_WEEK) - 1), sync.substring(26, 28));
    }

    @Test
    public void unchangedSettingsAreWrittenBackAsTheyWereRead() {
        // 80 bytes, the size of the setup frame's data.
        String setup = "080c000000050080" + "00".repeat(19) + "010203" + "00".repeat(21) + "20" + "00".repeat(7)
                + "aa" + "2c01" + "00".repeat(16) + "0155";
        host.notify(frame("a55a81500043" + setup));
        List<?> answer = new Gson().fromJson((String) host.call("readData", "flag", "1", "type", "systemSetUp"), List.class);
        // The bytes 010203 in the setup are read back reversed, as uMacSetup 030201.
        assertTrue((String) answer.get(0), ((String) answer.get(0)).contains("\"uMacSetup\":\"030201\""));
        List<?> values = new Gson().fromJson((String) answer.get(1), List.class);
        // The values list printed as text, with the header a55a02580043 added as the last element
        // before the closing bracket.
        String edited = values.toString().replace("]", ", a55a02580043]");

        host.call("writeData", "context", edited);
        // Unchanged values must rebuild the same 80 bytes, followed by 8 zero bytes.
        assertEquals(frame("a55a02580043" + setup + "00".repeat(8)), host.sent());
    }

    @Test
    public void factorySettingsStandInUntilRemoved() {
        host.call("setDefault");
        String setUp = (String) host.call("readData", "flag", "1", "type", "systemSetUp");
        // The answer holds JSON nested in a string, so the inner quotes appear escaped.
        assertTrue(setUp, setUp.contains("uInitP\\\":\\\"8\\\""));
        assertEquals(setUp, host.call("readData", "flag", "1", "type", "systemSetUp2"));
        host.call("readData", "flag", "1", "type", "remaveSetUp");
        // After remaveSetUp, systemSetUp2 answers an empty string.
        assertEquals("", host.call("readData", "flag", "1", "type", "systemSetUp2"));

        host.call("setDefault");
        host.call("remaveSet");
        // remaveSet after setDefault leaves nothing, so systemSetUp answers "empty".
        assertEquals("empty", host.call("readData", "flag", "1", "type", "systemSetUp"));
    }

    @Test
    public void firmwareFromTheAssetsGoesOutPacketByPacket() {
        assertEquals("startSuccess", host.call("forUpdateS", "counts", 3, "fileName", "update1"));
        // The start frame carries the counts value 3, written low byte first.
        assertEquals(frame("a55a07080049" + "03000000" + "55aaaa55"), host.sent());
        host.call("forUpdateE", "count", 2);
        assertEquals(frame("a55a0784004a" + "02000000" + PACKET), host.sent());

        // count 0 sends a start frame carrying e8030000, which is 1000 read low byte first,
        // followed by packets 0 to 2.
        host.call("updateTest", "count", 0);
        StringBuilder expected = new StringBuilder(frame("a55a07080049" + "e803000055aaaa55"));
        for (int i = 0; i < 3; i++) {
            // "0" + i gives the two-digit serials 00, 01 and 02; this holds only for i below 10.
            expected.append(frame("a55a0784004a" + "0" + i + "000000" + PACKET));
        }
        assertEquals(expected.toString(), host.sent());
    }
}
