/*
 * Checks that the sendEmail call delivers exactly one mail, with the given subject and body, to a
 * GreenMail SMTP server started for the test.
 */
package com.braletor.bmc.lightTrip;

import static org.junit.Assert.assertEquals;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * ServerSetupTest.SMTP is GreenMail's fixed test port, which the mail settings must point at
     * for delivery to land here.
     */
    final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);

    @After
    public void stop() {
        smtp.stop();
    }

    @Test
    public void sendEmailDeliversTheReport() throws Exception {
        smtp.start();
        // The messages are read right after the call, so the test relies on the call returning
        // only once the mail is delivered.
        new Host().call("sendEmail", "context", "AHI 3.5, 6 h", "title", "Therapy report");
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Therapy report", received[0].getSubject());
        assertEquals("AHI 3.5, 6 h", GreenMailUtil.getBody(received[0]));
        // report@localhost must be the first recipient.
        assertEquals("report@localhost", received[0].getAllRecipients()[0].toString());
    }
}
