/*
 * Resolves the SimpleDB domain for active queues, named after the environment, and creates it if
 * needed through SDBUtils.getOrCreateDomain. The domain is cached after the first success. A
 * failure is rethrown as RuntimeException and nothing is cached, so the next get retries.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.util.SDBUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.SDBException;
import com.xerox.amazonws.sdb.SimpleDB;

@Singleton
public class RunnerQueueDomainProvider implements Provider<Domain> {

    private SimpleDB sdb;
    private String environment;
    private Domain domain;

    @Inject
    public RunnerQueueDomainProvider(SimpleDB sdb, @Named("environment")String environment) {
        this.sdb = sdb;
        this.environment = environment;
    }

    public Domain get() {
        if (domain != null) {
            return domain;
        }

        String domainName;

        // For example, environment "prod" gives "prod_active_queues", and a null environment gives
        // "active_queues".
        if (environment != null) {
            domainName = environment +"_active_queues";
        } else {
            domainName = "active_queues";
        }

        try {
            domain = SDBUtils.getOrCreateDomain(sdb, domainName);
            return domain;
        } catch (SDBException ex) {
            throw new RuntimeException("Could not get or create " + domainName + " domain", ex);
        }
    }
}
