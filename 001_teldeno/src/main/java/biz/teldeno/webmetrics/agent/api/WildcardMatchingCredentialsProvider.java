package biz.teldeno.webmetrics.agent.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

/**
 * Credentials by host, where the host of a stored scope may hold '*' wildcards
 * (e.g. "*.example.com").  A port of -1 matches any port.  A scope given exactly is preferred
 * over one matched by wildcard.
 */
public class WildcardMatchingCredentialsProvider implements CredentialsProvider {

    /**
     * Insertion order is kept, so when several wildcard scopes match a request, the one stored
     * first wins.
     */
    private final Map<AuthScope, Credentials> credentials = new LinkedHashMap<AuthScope, Credentials>();

    @Override
    public synchronized void setCredentials(AuthScope authScope, Credentials creds) {
        if (creds == null) {
            credentials.remove(authScope);
        } else {
            credentials.put(authScope, creds);
        }
    }

    @Override
    public synchronized Credentials getCredentials(AuthScope authScope) {
        Credentials exact = credentials.get(authScope);
        if (exact != null) {
            return exact;
        }
        // Only reached when no stored scope equals the requested one. Realm and scheme of a stored
        // scope are not compared here, only port and host.
        for (Map.Entry<AuthScope, Credentials> entry : credentials.entrySet()) {
            if (matches(entry.getKey(), authScope)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public synchronized void clear() {
        credentials.clear();
    }

    private static boolean matches(AuthScope stored, AuthScope requested) {
        if (stored.getPort() != AuthScope.ANY_PORT && stored.getPort() != requested.getPort()) {
            return false;
        }
        String pattern = stored.getHost();
        // A stored scope without a host matches every host.
        if (pattern == null) {
            return true;
        }
        String host = requested.getHost();
        if (host == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        // Limit -1 keeps empty parts, so a leading or trailing '*' still becomes ".*".
        // Pattern.quote never returns an empty string, so every part after the first gets ".*" in
        // front: "*.example.com" gives ".*" then the quoted ".example.com".
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        // The whole host must match, ignoring case.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(host).matches();
    }
}
