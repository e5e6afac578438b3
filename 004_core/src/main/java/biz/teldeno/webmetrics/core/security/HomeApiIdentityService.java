/*
 * Resolves users and accounts for the authentication layer. It first checks a Redis cache for an
 * SSO identity and otherwise calls the home API over HTTP. Cookie and username lookups both end in
 * convertUser, which turns the returned User into an Identity and rejects users without
 * privileges. Every HTTP call goes through the private four-argument query method, which builds
 * the URL from the root prepared in the constructor and maps the JSON body into a typed result
 * object.
 */
package biz.teldeno.webmetrics.core.security;

import biz.teldeno.webmetrics.core.api.Api;
import biz.teldeno.webmetrics.core.util.Log;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

@Singleton
public class HomeApiIdentityService implements IdentityService {

    private String homeApiRoot;
    private HttpClient client;
    private Provider<ObjectMapper> mapperProvider;
    private Provider<JedisClient> jedisClientProvider;
    private static final Log LOG = new Log();
    private String scheme;

    @Inject
    public HomeApiIdentityService(Provider<ObjectMapper> mapperProvider, Provider<JedisClient> jedisClientProvider,
                                  @Named("scheme") String scheme,
                                  @Named("url.iapi.home") String homeApiRoot,
                                  @Api HttpClient client) {
        // Promote a protocol-relative root URL to scheme:// and drop the domain placeholder
        if (homeApiRoot.startsWith("//")) {
            homeApiRoot = scheme + ":" + homeApiRoot;
        }
        if (homeApiRoot.contains("#{domain}")) {
            homeApiRoot = homeApiRoot.replace(".#{domain}", "");
        }
        this.homeApiRoot = homeApiRoot;
        this.client = client;
        this.mapperProvider = mapperProvider;
        this.scheme = scheme;
        this.jedisClientProvider = jedisClientProvider;
    }

    @Override
    @Deprecated
    public Identity getIdentityFromCookie(String cookie) throws InvalidAuthenticationException, HomeApplicationException {
        return getIdentityFromCookie(cookie, null);
    }

    @Override
    public Identity getIdentityFromCookie(String cookie, String domain) throws InvalidAuthenticationException, HomeApplicationException {
        try {            
            // A JedisClient is taken from the provider on every call. An identity cached under
            // "sso_token:" plus the raw cookie is returned as is, which skips both the home API
            // and the privilege check.
            JedisClient jedisClient = jedisClientProvider.get();
            Identity ssoIdentity = jedisClient.get("sso_token:" + cookie, Identity.class);
            if (ssoIdentity != null) {
                return ssoIdentity;
            }

            User user = getUserByCookie(cookie, domain);
            return convertUser(user);
        } catch (IOException e) {
            throw new HomeApplicationException("Unable to validate home cookie", e);
        }
    }

    @Deprecated
    @Override
    public Identity getIdentityFromUsername(String username) throws UserNotFoundException, InvalidAuthenticationException, HomeApplicationException {
        return getIdentityFromUsername(username, null);
    }

    @Override
    public Identity getIdentityFromUsername(String username, String domain) throws UserNotFoundException, InvalidAuthenticationException, HomeApplicationException {
        try {
            JedisClient jedisClient = jedisClientProvider.get();
            // Same cache shortcut as the cookie path, keyed by "sso_username:" plus the username.
            Identity ssoIdentity = jedisClient.get("sso_username:" + username, Identity.class);
            if (ssoIdentity != null) {
                return ssoIdentity;
            }

            User user = getUserByUserName(username, domain);
            return convertUser(user);
        } catch (IOException e) {
            throw new HomeApplicationException("Unable to validate username", e);
        }
    }

    /**
     * Throws InvalidAuthenticationException for a null or empty privilege list, so every identity
     * built here carries at least one permission. The rollup flag comes from the parent when one
     * is set and from the account itself otherwise. Account fields stay unset when the account is
     * null, and contact fields stay unset when the contact info is null.
     */
    public Identity convertUser(User user) throws InvalidAuthenticationException {
        List<String> privileges = user.getPrivileges();
        if (privileges == null || privileges.isEmpty()) {
            throw new InvalidAuthenticationException("The user is not associated with any permissions");
        } else {
            Identity identity = new Identity();
            identity.setUsername(user.getUsername());
            identity.setPermissions(user.getPrivileges());

            Account userAccount = user.getAccount();

            if (userAccount != null) {
                identity.setAccountId(userAccount.getId());
                identity.setCompany(userAccount.getName());
                identity.setAccountIdToCompanyNameMap(userAccount.getAccountIdToCompanyNameMap());
                Parent parent = userAccount.getParent();
                if (parent != null) {
                    identity.setParentAccountId(parent.getId());
                    identity.setRollupAccount(parent.isRollupAccount());
                } else {
                    identity.setRollupAccount(userAccount.isRollupAccount());
                }
            }

            ContactInfo userContactInfo = user.getContactInfo();
            if (user.getContactInfo() != null) {
                identity.setFirstName(userContactInfo.getFirstName());
                identity.setLastName(userContactInfo.getLastName());
                identity.setEmail(userContactInfo.getEmail());
            }

            identity.setRole(user.getRole());
            return identity;
        }
    }

    public User getUserByCookie(String token, String domain) throws IOException, InvalidAuthenticationException {
        // URLEncoder turns spaces into "+" and leaves dots as they are, so both are rewritten
        // here. For example, "a b.c" becomes "a%20b%2Ec".
        String encodedToken = URLEncoder.encode(token, "UTF-8").replace("+", "%20").replace(".", "%2E");
        UserQueryResult result = query(domain, "authManagement/sessionUser/" + encodedToken, UserQueryResult.class);
        // Either an error in the response or an empty data value means the session is not valid.
        if (result.hasErrors() || result.getData() == null) {
            throw new InvalidAuthenticationException("Invalid token or token expired.");
        }
        return result.getData();
    }

    @Deprecated
    public User getUserByUserName(String username) throws IOException, UserNotFoundException, InvalidAuthenticationException {
        return getUserByUserName(username, null);
    }

    public User getUserByUserName(String username, String domain) throws IOException, UserNotFoundException, InvalidAuthenticationException {
        // The username is appended without encoding.
        UserQueryResult result = query(domain, "user/" + username, UserQueryResult.class);
        if (result.hasErrors() || result.getData() == null) {
            throw new UserNotFoundException("User not found " + username);
        }
        return result.getData();
    }

    private <T> T query(String domain, String endpoint, Class<T> queryResultType) throws IOException {
        return query(domain, endpoint, null, queryResultType);
    }

    /**
     * Errors or missing data in the response become AccountNotFoundException; transport failures
     * propagate as IOException.
     */
    @Override
    public Account getAccountByAccountId(String accountId, String domain) throws IOException, AccountNotFoundException, InvalidAuthenticationException{        
        AccountQueryResult accountQueryResult = query(domain, "account/" + accountId, AccountQueryResult.class);
        if (accountQueryResult.hasErrors() || accountQueryResult.getData() == null) {
            throw new AccountNotFoundException("Account with id " + accountId + " not found");
        }
        return accountQueryResult.getData();
    }
    
    private <T> T query(final String domain, final String endpoint, final String query, final Class<T> queryResultType) throws IOException {
        String url = homeApiRoot + "/" + endpoint + (query == null ? "" : "?" + query);
        HttpGet get = new HttpGet(url);
        get.addHeader("Content-Type", "application/json");
        HttpEntity entity = null;
        String response = "";
        HttpResponse resp = null;
        try {
            resp = client.execute(get);
            entity = resp.getEntity();
            response = EntityUtils.toString(entity);
            // The mapper is fetched from its provider on each call. Jackson errors other than
            // JsonParseException propagate without logging.
            return mapperProvider.get().readValue(response, queryResultType);
        } catch (JsonParseException e) {
            // Logs the HTTP status line and the raw body before rethrowing, so a non-JSON reply
            // can be inspected.
            if (resp != null) {
                LOG.warn("Unable to parse response: %s - %s", resp.getStatusLine().toString(), response);
            }
            throw e;
        } finally {
            // Consuming the entity in finally releases it whether the mapping succeeds or fails.
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }
    }
}
