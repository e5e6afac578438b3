/*
 * Wires Crowd authentication into Guice. The client properties, client, HTTP authenticator and
 * security filter come from singleton providers in a chain, each built from the ones before it.
 * The validation-factor extractor and token helper are created here and bound as fixed instances.
 * The module also attaches APIAuthInterceptor to web service handlers, so those calls need an
 * identified caller unless they are marked Public.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.api.Public;

import com.atlassian.crowd.integration.http.CrowdHttpAuthenticator;
import com.atlassian.crowd.integration.http.filter.CrowdSecurityFilter;
import com.atlassian.crowd.integration.http.util.CrowdHttpTokenHelper;
import com.atlassian.crowd.integration.http.util.CrowdHttpTokenHelperImpl;
import com.atlassian.crowd.integration.http.util.CrowdHttpValidationFactorExtractor;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;
import com.google.sitebricks.headless.Service;
import com.google.sitebricks.http.Delete;
import com.google.sitebricks.http.Get;
import com.google.sitebricks.http.Head;
import com.google.sitebricks.http.Post;
import com.google.sitebricks.http.Put;
import com.google.sitebricks.http.Select;
import com.google.sitebricks.http.Trace;

import org.aopalliance.intercept.MethodInterceptor;

public class CrowdModule extends AbstractModule {

    @Override
    protected void configure() {
        CrowdHttpValidationFactorExtractor factorExtractor = new XFFOnlyCrowdHttpValidationFactorExtractorImpl();
        // The token helper is made from this extractor, so Crowd session tokens are validated with
        // the X-Forwarded-For factor only.
        CrowdHttpTokenHelper tokenHelper = CrowdHttpTokenHelperImpl.getInstance(factorExtractor);
        bind(CrowdHttpValidationFactorExtractor.class).toInstance(factorExtractor);
        bind(CrowdHttpTokenHelper.class).toInstance(tokenHelper);
        bind(CrowdHttpAuthenticator.class).toProvider(CrowdHttpAuthenticatorProvider.class);
        bind(ClientProperties.class).toProvider(ClientPropertiesProvider.class);
        bind(CrowdClient.class).toProvider(CrowdClientProvider.class);
        // Eager binding means the filter and the whole chain behind it (properties, client and
        // authenticator) are built when the injector starts, so a configuration error surfaces
        // then.
        bind(CrowdSecurityFilter.class).toProvider(CrowdSecurityFilterProvider.class).asEagerSingleton();

        MethodInterceptor apiAuthInterceptor = new APIAuthInterceptor();
        // The interceptor is created with new, so Guice would not inject it on its own; requesting
        // injection fills its fields when the injector is created, before any intercepted call.
        requestInjection(apiAuthInterceptor);
        // A method is intercepted only when its class has Service but not Public, and the method
        // has one of the HTTP verb annotations but not Public; Public on either the class or the
        // method exempts it.
        bindInterceptor(
                Matchers.annotatedWith(Service.class).and(Matchers.not(Matchers.annotatedWith(Public.class))),
                Matchers.
                        annotatedWith(Delete.class).
                        or(Matchers.annotatedWith(Get.class)).
                        or(Matchers.annotatedWith(Head.class)).
                        or(Matchers.annotatedWith(Post.class)).
                        or(Matchers.annotatedWith(Put.class)).
                        or(Matchers.annotatedWith(Select.class)).
                        or(Matchers.annotatedWith(Trace.class)).
                        and(Matchers.not(Matchers.annotatedWith(Public.class))),
                apiAuthInterceptor
        );
    }

}
