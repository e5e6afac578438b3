package biz.teldeno.webmetrics.core.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

/**
 * Where the Redis cache is: redis.host, redis.port, redis.timeout (milliseconds) and, when the
 * server asks for one, redis.password.
 */
@Singleton
public class RedisProperties {

    private String host;
    private int port;
    private int timeout;

    /**
     * Optional: without a redis.password binding it stays null. Guice sets this field after the
     * constructor has run.
     */
    @Inject(optional = true)
    @Named("redis.password")
    private String password = null;

    /**
     * All three values must be bound, or injection fails. The timeout is in milliseconds.
     */
    @Inject
    public RedisProperties(@Named("redis.host") String host,
                           @Named("redis.port") int port,
                           @Named("redis.timeout") int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getPassword() {
        return password;
    }
}
