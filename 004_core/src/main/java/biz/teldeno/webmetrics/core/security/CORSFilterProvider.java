/*
 * Supplies a CORSFilter built once in the constructor from the injected enabled flag, allowed
 * origin and option holders, and every get on the same provider returns that one filter.
 */
package biz.teldeno.webmetrics.core.security;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

@Deprecated
public class CORSFilterProvider implements Provider<CORSFilter> {

    private CORSFilter filter;

    @Inject
    public CORSFilterProvider(
            @Named("security.cors.enabled") Boolean enabled,
            @Named("security.cors.allowOrigin") String allowOrigin,
            CORSFilter.WhitelistOptionHolder whitelistOption,
            CORSFilter.AllowMethodsOptionHolder allowMethodsOption,
            CORSFilter.AllowCredentialsOptionHolder allowCredentialsOption,
            CORSFilter.AllowHeadersOptionHolder allowHeadersOption,
            CORSFilter.ExposeHeadersOptionHolder exposeHeadersOption,
            CORSFilter.MaxAgeOptionHolder maxAgeOption) {

        // Built in the constructor so that get does no work; unlike the Crowd providers beside it,
        // this class carries no Singleton annotation.
        filter = new CORSFilter(enabled, allowOrigin, whitelistOption, allowMethodsOption,
                allowCredentialsOption, allowHeadersOption, exposeHeadersOption, maxAgeOption);
    }

    @Override
    public CORSFilter get() {
        return filter;
    }
}
