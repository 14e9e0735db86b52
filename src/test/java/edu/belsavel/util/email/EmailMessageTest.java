package edu.belsavel.util.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom2.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SmtpStandIn;

/**
 * Job 21: the change check's notices reach the mail server (the local SMTP stand-in).
 */
public class EmailMessageTest {

    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void aNoticeReachesTheMailServer() throws Exception {
        File mailbox = fFolder.newFolder("mail");
        SmtpStandIn server = new SmtpStandIn(mailbox, 0, 60);
        System.setProperty("apt.smtp.host", "localhost");
        System.setProperty("apt.smtp.port", Integer.toString(server.getPort()));
        try {
            EmailMessage message = new EmailMessage() {
                {
                    fEmailSender = "APTChangeChecker@notices.example";
                    setSubject("Special Commanding Requested for 1234");
                    fElement = new Element("SpecComMail");
                }
            };
            message.addRecipients("spec-com-test@notices.example");
            message.setBody("Visit List\n==========\nVisit ID: 01\n");
            message.sendMessage();
        } finally {
            server.close();
            System.clearProperty("apt.smtp.host");
            System.clearProperty("apt.smtp.port");
        }
        File[] stored = mailbox.listFiles();
        assertEquals(1, stored.length);
        String text = new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("RCPT TO:<spec-com-test@notices.example>"));
        assertTrue(text.contains("Subject: Special Commanding Requested for 1234"));
        assertTrue(text.contains("Visit ID: 01"));
    }
}
