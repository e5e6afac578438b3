/*
 * Renders a Velocity template to text: setTemplate loads it through the injected TemplateEngine,
 * put adds named values to a context kept across calls, and getOutput merges that context into the
 * loaded template, so setTemplate must come before getOutput.
 */
package biz.teldeno.webmetrics.core.template;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.velocity.VelocityContext;

public class Template {

    private TemplateEngine templateEngine;
    private VelocityContext velocityContext;
    private org.apache.velocity.Template template;
    
    @Inject
    public Template(TemplateEngine templateEngine) {
        this.templateEngine = templateEngine;
        velocityContext = new VelocityContext();
    }
    
    public void setTemplate(String fileName) throws Exception {
        template = templateEngine.template(fileName);
    }
    
    public void put(String name, Object value) {
        velocityContext.put(name, value);
    }

    public String getOutput() throws IOException {
        StringWriter writer = new StringWriter();
        template.merge(velocityContext, writer);
        return writer.toString();
    }
    
}
