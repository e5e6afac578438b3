package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.TransactionStepObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;

/**
 * Helper class for WebmetricsSelenium classes.
 * 
 * This class is responsible for validating the current step as given
 * by the control.
 */
public class StepValidator {

    /**
     * NoChecks skips validation, CheckOneValid requires at least one 2xx response, FailOnAny
     * throws on any 4xx or 5xx, and FailOnSpecificErrors throws on the configured codes.
     */
    enum HttpCheckMode {
        NoChecks, CheckOneValid, FailOnAny, FailOnSpecificErrors 
    }
    
    private WebmetricsControl control;
    // Receives the host of the most recent navigation failure.
    private TestContext testContext;
    
    private HttpCheckMode checkMode;
    /**
     * Stays null until failOnHttpErrors is first called. Every mode change clears it, so it is
     * non-empty only in FailOnSpecificErrors mode.
     */
    private HashSet<Integer> httpStatusCodesToFailOnSet;

    public StepValidator(WebmetricsControl control, TestContext testContext) {
        this.control = control;
        this.testContext = testContext;
        this.checkMode = HttpCheckMode.CheckOneValid; // default
    }
    
    /**
     * Returns true if the status code is a 3xx redirect other than 304.
     */
    private boolean isRedirect(int statusCode ) {
        // 304 is excluded because a Not Modified response has no target to follow.
        if ( statusCode >= 300 && statusCode < 400 && statusCode != 304) {
            return true;
        } else {
            return false;
        }
    }
    
    private String buildNoValidResponseError(String url, List<TransactionStepObjectImpl> objectList) {
        // Set to null before determining a new, valid failedHost.
        testContext.failedHost = null;
        // If url is malformed, failedHost stays null.
        try {
            testContext.failedHost = new URL(url).getHost();
        } catch (MalformedURLException e) { }
        if ( objectList.size() == 0 ) {
            return String.format("No HTTP request made while navigating to '%s'", url);
        }
        
        boolean redirected = false;
        String lookForUrl = url;
        String lookForUrlWithSlash = addSlashIfNeeded(lookForUrl);
        for ( TransactionStepObjectImpl tso : objectList ) {
            String sUrl = tso.getUrl();
            // Matching ignores case. It also accepts the trailing-slash form, but only when the
            // URL being looked for has no path.
            if (sUrl != null && (sUrl.equalsIgnoreCase(lookForUrl) 
                    || (lookForUrlWithSlash != null && sUrl.equalsIgnoreCase(lookForUrlWithSlash)))) {
                if ( isRedirect(tso.getStatusCode()) ) {
                    // follow the redirect chain
                    redirected = true;
                    lookForUrl = tso.getRedirectUrl();
                    lookForUrlWithSlash = addSlashIfNeeded(lookForUrl);
                } else {
                    // The first non-redirect match decides the message, since this is only reached
                    // when no 2xx response exists.
                    return generateErrorString(tso);
                }
            }
        }
        
        try {
            testContext.failedHost = new URL(url).getHost();
        } catch (MalformedURLException e) { }

        if ( redirected ) {
            return String.format("No HTTP request matching '%s' found while following redirect", lookForUrl);
        } else {
            return String.format("No HTTP request matching '%s' found", lookForUrl);
        }

    }
    
    /**
     * Returns null if the URL has a non-empty path, otherwise returns
     * the URL with a trailing slash appended.
     */
    private String addSlashIfNeeded(String url) {
    	RelaxedURIParser parser = new RelaxedURIParser(url);
        if (parser.getPath() == null || parser.getPath().isEmpty()) {
            return url + "/";
        } else {
            return null;
        }
    }
    
    /**
     * Check all HTTP responses seen in the current step and fail the step if any
     * HTTP request failed with a 4xx or 5xx status code (in FailOnAny mode) or with
     * one of the configured status codes.
     * 
     * Note: requests to mocked URLs are not checked and do not cause a failure even if the client
     * attempts a request to those URLs.
     *
     * @throws HttpErrorException
     */
    private void ensureAllHttpResponsesGood() {
        if ( checkMode == HttpCheckMode.NoChecks ) return;
        
        // A null client means no response counts as mocked.
        WebmetricsHttpClient httpClient = (WebmetricsHttpClient)control.getHttpClient();
        TransactionStepImpl step = control.getActiveStep();
        if (step == null) return;
        
        for (TransactionStepObject object : step.getObjects() ) {
            int statusCode = object.getStatusCode();
            String url = object.getUrl();
            
            if ( isMocked(httpClient, url, statusCode) ) {
                continue;
            }

            if (checkMode == HttpCheckMode.FailOnAny) {
                if (statusCode >= 400 && statusCode < 600) {
                    throw new HttpErrorException(generateErrorString(object));
                }
            }
            // Applies in every mode, in addition to the 4xx/5xx range check of FailOnAny.
            if (httpStatusCodesToFailOnSet != null && httpStatusCodesToFailOnSet.contains(statusCode)) {
                throw new HttpErrorException(generateErrorString(object));
            }
        }
    }

    /**
     * Returns true if the status code equals the blacklist or whitelist mock code
     * the httpclient reports for the URL.
     */
    private boolean isMocked(WebmetricsHttpClient httpClient, String url, int statusCode) {
        if (httpClient == null) {
            return false;
        }

        return statusCode == httpClient.blackListMockCode(url)
                || statusCode == httpClient.whitelistMockCode(url);
    }

    /**
     * Returns true if at least one HTTP Transaction step object is a HTTP 2xx response.
     */
    private boolean atLeastOneValidHttpResponseObject() {
        TransactionStepImpl step = control.getActiveStep();
        
        if (step != null) {
            for (TransactionStepObject object : step.getObjects()) {
                int statusCode = object.getStatusCode();
                // Only 2xx counts; redirects and 304 do not.
                if (statusCode >= 200 && statusCode < 300) return true;
            }
        }
        
        return false;        
    }
    
    /**
     * Ensures that the current step contains one HTTP response object with a HTTP status code from
     * 200 to 299, otherwise throws an HttpErrorException.
     * In FailOnAny mode, or when specific error codes are configured, all responses of the
     * step are checked instead.
     * 
     * @param url the URL we attempted to load
     * @throws HttpErrorException
     */
    public void validateNavigationToURL(String url) {
        if (checkMode == HttpCheckMode.NoChecks) {
            return;
        }

        TransactionStepImpl step = control.getActiveStep();

        // With no active step, nothing is validated.
        if (step != null) {
            // && binds tighter than ||. An empty code set, e.g. from failOnHttpErrors(new int[0]),
            // falls back to the one-valid check.
            if (checkMode == HttpCheckMode.FailOnAny ||
                    httpStatusCodesToFailOnSet != null && !httpStatusCodesToFailOnSet.isEmpty()) {
                ensureAllHttpResponsesGood();
            } else {
                if (!atLeastOneValidHttpResponseObject()) {
                    throw new HttpErrorException(buildNoValidResponseError(url, step.getImplObjects()));
                }
            }
        }
    }
    
    public void failOnHttpError(boolean shouldFailOnHttpError) {
        if (shouldFailOnHttpError) {
            checkMode = HttpCheckMode.FailOnAny;
        } else {
            checkMode = HttpCheckMode.CheckOneValid;
        }

        // Clearing drops any specific codes so they stop failing steps under the new mode.
        if (httpStatusCodesToFailOnSet != null) {
            httpStatusCodesToFailOnSet.clear();
        }
    }

    public void failOnHttpErrors(int[] failOnHttpErrorCodes) {
        if (httpStatusCodesToFailOnSet == null) {
            httpStatusCodesToFailOnSet = new HashSet<Integer>();
        }

        // Replaces any earlier codes; duplicates in the array collapse into one entry.
        httpStatusCodesToFailOnSet.clear();
        for (int errorCode : failOnHttpErrorCodes) {
            httpStatusCodesToFailOnSet.add(errorCode);
        }

        checkMode = HttpCheckMode.FailOnSpecificErrors;
    }

    public String generateErrorString(TransactionStepObject tso) {
        // A status equal to SENTINEL gets a message without code or reason phrase.
        if ( tso.getStatusCode() == TransactionStepObjectImpl.SENTINEL) {
            return String.format("HTTP request to '%s' failed", 
                    tso.getUrl());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append( "Error '" ).append( tso.getStatusCode() ).append( " - " ).append( tso.getReasonPhrase() ).append( "'" );
            sb.append( " while requesting '" ).append( tso.getUrl() ).append( "'" );
            if (tso.getResolvedIpAddress() != null) {
                sb.append(" (" + tso
                        .getResolvedIpAddress() + ")");
            }
            return sb.toString();
        }
    }

    public void disableHttpChecks() {
        checkMode = HttpCheckMode.NoChecks;
        if (httpStatusCodesToFailOnSet != null) {
            httpStatusCodesToFailOnSet.clear();
        }
    }
}
