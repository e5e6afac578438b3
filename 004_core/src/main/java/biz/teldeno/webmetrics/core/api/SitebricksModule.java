/*
 * Sitebricks setup that binds ObjectMapper to its shared provider, swaps in the Jackson-backed
 * Json transport, and scans the package of each anchor class.
 */
package biz.teldeno.webmetrics.core.api;

import com.google.sitebricks.client.transport.Json;

import org.codehaus.jackson.map.ObjectMapper;

public class SitebricksModule extends com.google.sitebricks.SitebricksModule {

    private Class[] anchors;

    public SitebricksModule(Class... anchors) {
        this.anchors = anchors;
    }

    @Override
    protected void configureSitebricks() {
        bind(ObjectMapper.class).toProvider(ObjectMapperProvider.class);
        bind(Json.class).to(SimpleJacksonJsonTransport.class);

        // With no anchors, no package is scanned.
        for (Class anchor : anchors) {
            Package pkg = anchor.getPackage();
            scan(pkg);
        }
    }
}
