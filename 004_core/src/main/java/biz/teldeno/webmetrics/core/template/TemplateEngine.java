package biz.teldeno.webmetrics.core.template;

import com.google.inject.Singleton;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.JdkLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Loads Velocity templates by name from the classpath.
 */
@Singleton
public class TemplateEngine {

    private final VelocityEngine velocityEngine;

    public TemplateEngine() {
        velocityEngine = new VelocityEngine();
        // Only the classpath loader is configured, so template names are classpath resource paths.
        velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocityEngine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, JdkLogChute.class.getName());
        velocityEngine.init();
    }

    public org.apache.velocity.Template template(String templateName) throws Exception {
        // Templates are decoded as UTF-8 whatever the platform default; an unknown name throws.
        return velocityEngine.getTemplate(templateName, "UTF-8");
    }
}
