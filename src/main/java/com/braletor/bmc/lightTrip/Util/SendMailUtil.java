/*
 * Sends a plain-text UTF-8 mail on a new thread and then joins it, so the caller blocks until the
 * send attempt ends. Load, message and transport failures are printed, not thrown, so the caller
 * never learns whether the mail went out.
 */
package com.braletor.bmc.lightTrip.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail over SMTP. Server, port, sender (mail.from) and recipient (mail.to)
 * are read from mail.properties on the class path.
 */
public class SendMailUtil {

    /**
     * context becomes the body and title the subject, both encoded as UTF-8.
     */
    public static void send(String context, String title) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try (InputStream is = SendMailUtil.class.getResourceAsStream("/mail.properties")) {
                    Properties properties = new Properties();
                    properties.load(is);
                    Session session = Session.getInstance(properties);
                    MimeMessage message = new MimeMessage(session);
                    // With no argument, JavaMail takes the sender from the session's mail.from
                    // property, so the properties must name it.
                    message.setFrom();
                    // InternetAddress.parse accepts a comma-separated list, so mail.to may name
                    // several recipients.
                    message.setRecipients(Message.RecipientType.TO,
                            InternetAddress.parse(properties.getProperty("mail.to")));
                    message.setSubject(title, "UTF-8");
                    message.setText(context, "UTF-8");
                    // Transport.send connects with the host and port from the same session
                    // properties.
                    Transport.send(message);
                } catch (IOException | MessagingException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        try {
            // The join makes send synchronous; if the caller is interrupted it only prints the
            // trace and returns while the thread may still be sending.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
