/*
 * Binds JsonApiInterceptor around the POST and PUT methods of types annotated with both Service
 * and JsonApi.
 */
package biz.teldeno.webmetrics.core.api;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;
import com.google.sitebricks.headless.Service;
import com.google.sitebricks.http.Post;
import com.google.sitebricks.http.Put;

import org.aopalliance.intercept.MethodInterceptor;

public class JsonApiModule extends AbstractModule {

    @Override
    protected void configure() {
        MethodInterceptor instance = new JsonApiInterceptor();
        // The interceptor is built with new, so requestInjection is needed to call its setup
        // method with the request provider.
        requestInjection(instance);

        bindInterceptor(Matchers.annotatedWith(Service.class).and(Matchers.annotatedWith(JsonApi.class)), Matchers
                        .annotatedWith(Post.class).or(Matchers.annotatedWith(Put.class)),
                        new MethodInterceptor[] { instance });
    }
}
