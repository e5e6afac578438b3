package biz.teldeno.webmetrics.agent.api;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts *every* certificate chain, client or server.  Use with caution!
 * See {@link SuperRelaxedHostnameVerifier} for its hostname counterpart.
 */
public class SuperRelaxedTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every client certificate is accepted
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every server certificate is accepted
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // X509TrustManager requires a non-null result; an empty array names no accepted issuer.
        return new X509Certificate[0];
    }
}
