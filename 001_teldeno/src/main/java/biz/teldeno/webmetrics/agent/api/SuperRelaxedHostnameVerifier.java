package biz.teldeno.webmetrics.agent.api;

import javax.net.ssl.SSLSession;

/**
 * A Hostname verifier that does *NOT* verify hostnames.  Use with caution!
 */
public class SuperRelaxedHostnameVerifier implements javax.net.ssl.HostnameVerifier {

    /**
     * Checks the SSLSession to verify the hostname.  For 
     * SuperRelaxedHostnameVerifier, this method *ALWAYS* returns true.  This is 
     * an intentionally insecure method.
     * @param hostname The hostname that the client intended to connect to when 
     * starting the session.
     * @param sslSession The SSL session info.
     * @return Always "true".
     */
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return true;
    }   
}
