package edu.belsavel.util.email;

import gov.nasa.gsfc.util.MessageLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jdom2.Element;

/**
 * A plain-text mail message, sent over SMTP to the host and port of the settings apt.smtp.host and
 * apt.smtp.port (default localhost, 25). Subclasses set the sender, subject and kind.
 */
public class EmailMessage {

    protected String fEmailSender;
    protected String fSubject;
    /** Names the kind of message (its element name); used in the log. */
    protected Element fElement;

    private final List<String> fRecipients = new ArrayList<String>();
    private String fBody = "";

    public void setSubject(String subject) {
        fSubject = subject;
    }

    /** Adds an address, or a comma-separated list of them. */
    public void addRecipients(String addresses) {
        // The text is kept as given and parsed only in sendMessage, so a bad address fails the
        // send with an AddressException.
        fRecipients.add(addresses);
    }

    public void setBody(String body) {
        fBody = body;
    }

    public void sendMessage() throws MessagingException {
        Properties properties = new Properties();
        // The system properties are read at each send, so changing them before a send takes
        // effect.
        properties.setProperty("mail.smtp.host", System.getProperty("apt.smtp.host", "localhost"));
        properties.setProperty("mail.smtp.port", System.getProperty("apt.smtp.port", "25"));
        // 30000 ms, so a host that does not answer fails the send after 30 s instead of hanging.
        properties.setProperty("mail.smtp.connectiontimeout", "30000");
        properties.setProperty("mail.smtp.timeout", "30000");
        // getInstance builds a new session on each send, so the current settings always apply.
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(fEmailSender));
        for (String addresses : fRecipients) {
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(addresses));
        }
        message.setSubject(fSubject);
        message.setText(fBody);
        message.setSentDate(new Date());
        Transport.send(message);
        // Logged only after Transport.send returns; a failed send throws before this line.
        MessageLogger.getInstance().writeDebug(this, (fElement == null ? "Mail" : fElement.getName()) + " sent to " + fRecipients);
    }
}
