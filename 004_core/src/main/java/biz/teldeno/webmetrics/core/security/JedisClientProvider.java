/*
 * Guice provider that builds one JedisClient on the first call to get and returns that same
 * instance on later calls. It passes along the pool and mapper providers and the "redis.enabled"
 * flag.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import org.codehaus.jackson.map.ObjectMapper;

import redis.clients.jedis.JedisPool;

public class JedisClientProvider implements Provider<JedisClient> {
    private static final Log LOG = new Log();

    /**
     * Stays null until the first successful get; after that it is the cached client.
     */
    private JedisClient jedisClient;
    private Provider<JedisPool> jedisPoolProvider;
    private Provider<ObjectMapper> objectMapperProvider;
    private boolean enabled;

    @Inject
    public JedisClientProvider(
            Provider<JedisPool> jedisPoolProvider,
            Provider<ObjectMapper> objectMapperProvider,
            @Named("redis.enabled") boolean enabled
    ) {
        this.jedisPoolProvider = jedisPoolProvider;
        this.objectMapperProvider = objectMapperProvider;
        this.enabled = enabled;
    }

    @Override
    public JedisClient get() {
        try {
            if (jedisClient == null) {
                jedisClient = new JedisClient(jedisPoolProvider, objectMapperProvider, enabled);
            }
            return jedisClient;
        } catch (Exception e) {
            // If construction throws, the error is logged at info level and null is returned, so
            // callers must handle a null client.
            LOG.info("Unable to instantiate JedisClient", e);
        }
        return null;
    }
}
