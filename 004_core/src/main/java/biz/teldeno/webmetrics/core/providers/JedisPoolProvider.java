/*
 * Builds a single JedisPool from the RedisProperties host, port, timeout and password on the first
 * get call and returns that same pool afterward. If construction throws, the error is logged and
 * null is returned, leaving the field unset so the next get tries again.
 */
package biz.teldeno.webmetrics.core.providers;

import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Singleton
public class JedisPoolProvider implements Provider<JedisPool> {

    private JedisPool pool;
    private RedisProperties redisProperties;

    private static final Log LOG = new Log();

    @Inject
    public JedisPoolProvider(RedisProperties redisProperties) {
        this.redisProperties = redisProperties;
    }

    public JedisPool get() {
        try {
            if (pool == null) {
                pool = new JedisPool(new JedisPoolConfig(), redisProperties.getHost(),
                        redisProperties.getPort(), redisProperties.getTimeout(),
                        redisProperties.getPassword());
            }
            return pool;
        } catch (Exception ex) {
            // Only host, port and timeout go into the message; the password is not among the
            // logged values.
            LOG.severe("Unable to instantiate JedisPool: %s, %d, %d",
                    redisProperties.getHost(),
                    redisProperties.getPort(), redisProperties.getTimeout(),
                    ex);

            return null;
        }
    }
}
