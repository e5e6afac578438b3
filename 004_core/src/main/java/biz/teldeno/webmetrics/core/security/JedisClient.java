/*
 * Stores objects in Redis as JSON strings and reads them back as a requested class. The object
 * overload of put turns the object into JSON with the mapper and then passes the string to the
 * string overload. Both put and get borrow a Jedis connection from the pool for a single command
 * and give it back in finally. Every failure is logged and turned into false or null instead of
 * being thrown, and when enabled is false neither method touches the pool.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Wrapper around a JedisPool instance that makes usage in other classes easier by twiddling around with the pool
 * resource for callers
 *
 */
public class JedisClient {
    private static final Log LOG = new Log();

    /**
     * The pool is fetched through the provider again in finally to give the connection back, so
     * the provider must yield the same pool the connection came from.
     */
    private Provider<JedisPool> jedisPoolProvider;
    private Provider<ObjectMapper> mapperProvider;
    /**
     * When false, put(String, String) and get return at once; put(Object) still serialises before
     * getting false back.
     */
    private boolean enabled;

    /**
     * Any SET reply other than this string counts as a failed save.
     */
    private static final String OK_RESPONSE = "OK";

    @Inject
    public JedisClient(
            Provider<JedisPool> jedisPoolProvider,
            Provider<ObjectMapper> mapperProvider,
            boolean enabled
    ) {
        this.jedisPoolProvider = jedisPoolProvider;
        this.mapperProvider = mapperProvider;
        this.enabled = enabled;
    }

    public boolean put(String key, Object object) {
        try {
            String json = mapperProvider.get().writeValueAsString(object);
            return put(key, json);
        } catch (IOException e) {
            LOG.warn("Got exception when trying to save given json object with key %s", key, e);
        }
        return false;
    }

    public boolean put(String key, String json) {
        if (!enabled) {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPoolProvider.get().getResource();
            if (jedis == null) {
                return false;
            }

            String response = jedis.set(key, json);
            // A null reply throws here, and the catch below turns that into false as well.
            if (response.equals(OK_RESPONSE)) {
                return true;
            } else {
                LOG.warn("Was not able to save given json string %s, got response: %s", json, response);
            }
        } catch (Exception e) {
            LOG.warn("Something went wrong in the process of either connecting or saving json in Redis Cache", e);
        } finally {
            // The connection is handed back only if one was borrowed, so a failure inside
            // getResource leaves nothing to return.
            if (jedis != null) {
                jedisPoolProvider.get().returnResource(jedis);
            }
        }

        return false;
    }

    public <T> T get(String key, Class<T> valueType) {
        if (!enabled) {
            return null;
        }
        Jedis jedis = null;
        try {
            jedis = jedisPoolProvider.get().getResource();
            if (jedis != null) {
                String json = jedis.get(key);
                // A missing key gives null, the same result as a disabled client or a failure, so
                // callers cannot tell these cases apart.
                if (json == null) {
                    LOG.fine("Currently there is no Redis key named '" + key + "'");
                    return null;
                }
                // If the JSON does not fit valueType, Jackson throws, and the catch below turns
                // that into null.
                return mapperProvider.get().readValue(json, valueType);
            }
        } catch (Exception e) {
            LOG.warn("Something went wrong in the process of either connecting or retrieving Redis Cache", e);
        } finally {
            if (jedis != null) {
                jedisPoolProvider.get().returnResource(jedis);
            }
        }

        return null;
    }
}
