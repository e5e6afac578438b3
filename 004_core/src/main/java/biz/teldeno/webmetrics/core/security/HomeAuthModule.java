/*
 * Wires up authentication based on the home API: the identity service, the Redis pool and client,
 * the API HTTP client, and an interceptor around request handler methods.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.api.Api;
import biz.teldeno.webmetrics.core.api.ApiHttpClientProvider;
import biz.teldeno.webmetrics.core.api.Public;
import biz.teldeno.webmetrics.core.providers.JedisPoolProvider;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;
import com.google.sitebricks.headless.Service;
import com.google.sitebricks.http.Delete;
import com.google.sitebricks.http.Get;
import com.google.sitebricks.http.Head;
import com.google.sitebricks.http.Patch;
import com.google.sitebricks.http.Post;
import com.google.sitebricks.http.Put;
import com.google.sitebricks.http.Select;
import com.google.sitebricks.http.Trace;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.http.client.HttpClient;

import redis.clients.jedis.JedisPool;

public class HomeAuthModule extends AbstractModule {

    @Override
    protected void configure() {
        // Eager singletons are built when the injector starts instead of on first use.
        bind(IdentityService.class).to(HomeApiIdentityService.class).asEagerSingleton();
        bind(JedisPool.class).toProvider(JedisPoolProvider.class).asEagerSingleton();
        bind(JedisClient.class).toProvider(JedisClientProvider.class).asEagerSingleton();
        bind(HttpClient.class).annotatedWith(Api.class).toProvider(ApiHttpClientProvider.class);

        /**
         * Intercept all methods in classes annotated with @Service that are also annotated with @Get, @Post etc (e.g.
         * methods that will be used as handlers.  Public handler methods are skipped.
         */
        MethodInterceptor apiAuthInterceptor = new HomeAuthInterceptor();
        // The interceptor is created with new, so requestInjection is what fills its @Inject
        // fields; without it they would stay null.
        requestInjection(apiAuthInterceptor);
        // Matches only classes annotated with @Service that are not @Public. Within them, it
        // matches methods carrying any HTTP verb annotation or RequirePermission that are not
        // themselves @Public. The chained or calls form one group, and the final and applies to
        // that whole group.
        bindInterceptor(
                Matchers.annotatedWith(Service.class).and(Matchers.not(Matchers.annotatedWith(Public.class))),
                Matchers.annotatedWith(Delete.class).or(Matchers.annotatedWith(Get.class)).or(Matchers.annotatedWith(Head.class)).
                        or(Matchers.annotatedWith(Post.class)).or(Matchers.annotatedWith(Put.class)).or(Matchers.annotatedWith(Patch.class)).
                        or(Matchers.annotatedWith(Select.class)).or(Matchers.annotatedWith(Trace.class)).
                        or(Matchers.annotatedWith(RequirePermission.class)).and(Matchers.not(Matchers.annotatedWith(Public.class))),
                apiAuthInterceptor);
    }
}
