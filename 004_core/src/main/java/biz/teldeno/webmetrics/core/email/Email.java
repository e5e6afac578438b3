package biz.teldeno.webmetrics.core.email;

import biz.teldeno.webmetrics.core.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.RawMessage;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;

/**
 * One mail message: a plain text body and optionally an HTML one. It goes out through the SMTP
 * server when one is configured, else through Amazon SES; in mock mode it is only logged.
 */
public class Email {

    private static final Log LOG = new Log();
    private static final int SMTP_TIMEOUT_MS = 30000;

    private final String accessKey;
    private final String secretKey;
    private final String sesEndpoint;
    private final boolean mock;
    private final String smtpServer;
    private final String smtpUsername;
    private final String smtpPassword;
    private final int smtpPort;

    private String subject;
    private Emailable from;
    private List<Emailable> to;
    private String message;
    private String htmlMessage;

    public Email(String accessKey, String secretKey, String sesEndpoint, boolean mock,
                 String smtpServer, String smtpUsername, String smtpPassword, int smtpPort) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sesEndpoint = sesEndpoint;
        this.mock = mock;
        this.smtpServer = smtpServer;
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
        this.smtpPort = smtpPort;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(Emailable from) {
        this.from = from;
    }

    public void setTo(List<Emailable> to) {
        this.to = to;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHtmlMessage(String htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public void send() throws EmailException {
        // Mock mode returns before any session is built, so nothing is sent and no EmailException
        // is thrown. from must still be set, or this line fails.
        if (mock) {
            LOG.info("Mock email from %s to %s, subject \"%s\":%n%s", from.getEmail(), to, subject, message);
            return;
        }
        // A non-blank SMTP server wins over SES. The SES keys and endpoint are then unused.
        boolean smtp = StringUtils.isNotBlank(smtpServer);
        try {
            Properties props = new Properties();
            if (smtp) {
                props.put("mail.smtp.host", smtpServer);
                props.put("mail.smtp.port", String.valueOf(smtpPort));
                // Authentication is switched on only when a username is given; otherwise the
                // server is used without login.
                props.put("mail.smtp.auth", String.valueOf(StringUtils.isNotBlank(smtpUsername)));
                // Both the connect wait and the read wait are capped at 30 seconds, so a stuck
                // server fails the send instead of blocking it.
                props.put("mail.smtp.connectiontimeout", String.valueOf(SMTP_TIMEOUT_MS));
                props.put("mail.smtp.timeout", String.valueOf(SMTP_TIMEOUT_MS));
            }
            Session session = Session.getInstance(props);
            MimeMessage mime = new MimeMessage(session);
            mime.setFrom(address(from));
            // This loop runs inside the try. A null list therefore ends as an EmailException, and
            // an empty list adds no recipient.
            for (Emailable recipient : to) {
                mime.addRecipient(Message.RecipientType.TO, address(recipient));
            }
            mime.setSubject(subject, "UTF-8");
            // With an HTML body the mail is multipart/alternative. Plain text comes first because
            // clients prefer the last part they can show.
            if (htmlMessage != null) {
                MimeBodyPart text = new MimeBodyPart();
                // A null plain body becomes empty text rather than failing.
                text.setText(message != null ? message : "", "UTF-8");
                MimeBodyPart html = new MimeBodyPart();
                html.setText(htmlMessage, "UTF-8", "html");
                MimeMultipart alternative = new MimeMultipart("alternative");
                alternative.addBodyPart(text);
                alternative.addBodyPart(html);
                mime.setContent(alternative);
            }
            else {
                mime.setText(message != null ? message : "", "UTF-8");
            }
            // Updates the headers before the bytes are written out for SES.
            mime.saveChanges();

            if (smtp) {
                if (StringUtils.isNotBlank(smtpUsername)) {
                    Transport.send(mime, smtpUsername, smtpPassword);
                }
                else {
                    Transport.send(mime);
                }
            }
            else {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                mime.writeTo(raw);
                // A new SES client is built for each message.
                AmazonSimpleEmailServiceClient ses = new AmazonSimpleEmailServiceClient(new BasicAWSCredentials(accessKey, secretKey));
                ses.setEndpoint(sesEndpoint);
                ses.sendRawEmail(new SendRawEmailRequest(new RawMessage(ByteBuffer.wrap(raw.toByteArray()))));
            }
        }
        catch (Exception e) {
            // Every failure is wrapped with the subject, the recipients and the route tried,
            // including a bad address or a null field.
            throw new EmailException("Could not send email \"" + subject + "\" to " + to + " via " + (smtp ? smtpServer : sesEndpoint), e);
        }
    }

    private static InternetAddress address(Emailable emailable) throws Exception {
        // The display name is encoded as UTF-8; a null name gives a bare address.
        return new InternetAddress(emailable.getEmail(), emailable.getName(), "UTF-8");
    }
}
