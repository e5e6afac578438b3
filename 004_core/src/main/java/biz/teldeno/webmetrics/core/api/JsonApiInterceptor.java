/*
 * Lets an intercepted call proceed only when the current request's Content-Type header contains
 * application/json. Otherwise it answers 400 without running the method.
 */
package biz.teldeno.webmetrics.core.api;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.sitebricks.client.transport.Json;
import com.google.sitebricks.headless.Reply;

import javax.servlet.http.HttpServletRequest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class JsonApiInterceptor implements MethodInterceptor {

    private Provider<HttpServletRequest> requestProvider;

    @Inject
    public void setup(Provider<HttpServletRequest> requestProvider) {
        this.requestProvider = requestProvider;
    }

    @Override
    public Object invoke(MethodInvocation incoming) throws Throwable {
        // The provider yields the request being served at call time.
        HttpServletRequest servReq = requestProvider.get();
        String contentType = servReq.getHeader("Content-Type");

        // This is a substring test, so a header such as application/json; charset=UTF-8 passes,
        // while a missing header fails.
        if (contentType != null && contentType.contains("application/json")) {
            return incoming.proceed();
        }

        return Reply.with("Unsupported encoding.").as(Json.class).status(400);
    }
}
