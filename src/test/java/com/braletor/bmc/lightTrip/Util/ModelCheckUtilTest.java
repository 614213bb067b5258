/*
 * Pins how ModelCheckUtil writes and checks CRCs: getCRC returns lower-case hex without leading
 * zeros, and checkStr needs the frame's last two bytes to be that CRC, low byte first.
 */
package com.braletor.bmc.lightTrip.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelCheckUtilTest {
    /**
     * Its last four digits d1dc are dcd1, the CRC of the rest, stored low byte first.
     */
    static final String FACTORY_SETUP = "a55a82510043080c800000000001000000001e110000000000000000000000000000000000000100"
            + "010000000000000000000c0c1e0c0000000000000000000000885b035b035b035b035b030000000000000000008801d1dc";

    @Test
    public void crcIsXmodemInLowerCaseHexWithoutLeadingZeros() {
        assertEquals("d62c", ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray("a55a06000000")));
        assertEquals("dcd1", ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(
                FACTORY_SETUP.substring(0, FACTORY_SETUP.length() - 4))));
        // A CRC of 0x00a1 prints as "a1", not "00a1".
        assertEquals("a1", ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray("0089")));
        assertArrayEquals(ModelCheckUtil.toByteArray("a55aff"), ModelCheckUtil.toByteArray("A55AFF"));
    }

    @Test
    public void checkStrComparesTheLastTwoBytesLowByteFirst() {
        assertTrue(ModelCheckUtil.checkStr("a55a060000002cd6"));
        assertTrue(ModelCheckUtil.checkStr(FACTORY_SETUP));
        // The same frame with its CRC high byte first fails.
        assertFalse(ModelCheckUtil.checkStr("a55a06000000d62c"));
        assertFalse(ModelCheckUtil.checkStr("a55a060000012cd6"));
    }
}
