package biz.teldeno.webmetrics.core.email;

import biz.teldeno.webmetrics.core.template.TemplateEngine;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A {@link Email} subclass that uses a templating engine to generate message bodies.
 * 
 * This class keeps mutable per-message state and is not thread-safe.
 */
public class TemplateEmail extends Email {

    private static final Log LOG = new Log();

    private TemplateEngine templateEngine;

    private Template template;
    private Template htmlTemplate;
    private VelocityContext velocityContext;

    @Inject
    public TemplateEmail(@Named("aws.accessKey") String accessKey, @Named("aws.secretKey") String secretKey,
                                @Named("aws.ees.endpoint") String endpoint, @Named("mail.mock") boolean mockEmail,
                                @Named("mail.smtp.server") String smtpServer, @Named("mail.smtp.username") String smtpUsername,
                                @Named("mail.smtp.password") String smtpPassword, @Named("mail.smtp.port") int smtpPort,
                                TemplateEngine templateEngine) {

        super(accessKey, secretKey, endpoint, mockEmail, smtpServer, smtpUsername, smtpPassword, smtpPort);
        this.templateEngine = templateEngine;
        this.velocityContext = new VelocityContext();
    }

    /**
     * Load the given template through the template engine, and make it the active text template for the next send
     * operation. Subsequent calls will overwrite the current template.
     * @param  templateName  the file name of the template
     * @throws Exception    if the template cannot be loaded
     */
    public void template(String templateName) throws Exception {
        this.template = templateEngine.template(templateName);
    }

    /**
     * Load the given template through the template engine, and make it the active HTML template for the next send
     * operation. Subsequent calls will overwrite the current template.
     * @param  templateName  the file name of the template
     * @throws Exception    if the template cannot be loaded
     */
    public void htmlTemplate(String templateName) throws Exception {
        this.htmlTemplate = templateEngine.template(templateName);
    }

    /**
     * Puts objects into the variable context that is used to merge the template.
     */
    public void put(String key, Object value) {
        velocityContext.put(key, value);
    }

    /**
     * Call {@link #send()} and catch any exceptions. Failures are logged rather than thrown.
     *
     * @return  true if successfully sent, or false otherwise
     */
    public boolean safelySendEmail(Emailable from, Emailable to, String subject, String template, String htmlTemplate, Map<String, Object> params) {
        return safelySendEmail(from, Collections.singletonList(to), subject, template, htmlTemplate, params);
    }

    /**
     * @see #safelySendEmail(Emailable, Emailable, String, String, String, java.util.Map) for details
     */
    public boolean safelySendEmail(Emailable from, List<Emailable> to, String subject, String template, String htmlTemplate, Map<String, Object> params) {
        // Starts true and is cleared only by the catch below, so any exception from loading,
        // merging or sending yields false.
        boolean successfullySent = true;

        // Recipients and subject are set before the try, so they stay on this instance even when a
        // template fails to load.
        setSubject(subject);
        setFrom(from);
        setTo(to);

        try {
            template(template);
            // A null HTML template name leaves any HTML template loaded by an earlier call in
            // place, and it will be merged again.
            if (htmlTemplate != null) {
                htmlTemplate(htmlTemplate);
            }

            // Params are added to the same context as before; keys from earlier sends that are not
            // overwritten remain visible to the template.
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    put(param.getKey(), param.getValue());
                }
            }

            send();
        }
        catch (Exception e) {
            // Uses the caller's list, so a single recipient is logged as a one-element list.
            LOG.warn("Could not send template email to %s (subject was \"%s\")", e, to.toString(), subject);
            successfullySent = false;
        }

        return successfullySent;
    }

    @Override
    public void send() throws EmailException {
        // With no text template the message body is left as it was, and the superclass sends
        // whatever was set earlier.
        if (this.template != null) {
            StringWriter w = new StringWriter();

            try {
                // Both templates merge against one shared context, so a key put once is visible to
                // the text and the HTML body alike.
                this.template.merge(velocityContext, w);
            }
            catch (Exception e) {
                // Merge failures are rethrown through the log helper so callers see them as send
                // failures instead of an empty body.
                throw LOG.severeAndRethrow("Could not merge template", e);
            }
            setMessage(w.toString());
        }

        if (this.htmlTemplate != null) {
            StringWriter w = new StringWriter();

            try {
                this.htmlTemplate.merge(velocityContext, w);
            }
            catch (Exception e) {
                throw LOG.severeAndRethrow("Could not merge template", e);
            }
            setHtmlMessage(w.toString());
        }
        // Runs only after both bodies are rendered; a merge failure aborts before anything is
        // handed to the superclass.
        super.send();
    }

}
