/*
 * Checks under Robolectric that the started activity answers on its method channel and has the
 * app's package.
 */
package com.braletor.bmc.lightTrip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startedActivityAnswersOnTheMethodChannel() {
        Host host = new Host();
        // Expects the string "1", not a number.
        assertEquals("1", host.call("discoveredStatus"));
        assertEquals("com.braletor.bmc.lightTrip", host.activity.getPackageName());
    }
}
