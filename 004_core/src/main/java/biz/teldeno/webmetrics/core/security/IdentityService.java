/*
 * Contract for turning a session cookie or a username into an Identity, and for loading an Account
 * by id; the one-argument forms take no domain.
 */
package biz.teldeno.webmetrics.core.security;

import java.io.IOException;

public interface IdentityService {
    @Deprecated
    Identity getIdentityFromCookie(String cookie) throws InvalidAuthenticationException, HomeApplicationException;

    Identity getIdentityFromCookie(String cookie, String domain) throws InvalidAuthenticationException, HomeApplicationException;

    @Deprecated
    Identity getIdentityFromUsername(String username) throws UserNotFoundException, InvalidAuthenticationException, HomeApplicationException;

    Identity getIdentityFromUsername(String username, String domain) throws UserNotFoundException, InvalidAuthenticationException, HomeApplicationException;
    
    /**
     * Unlike the identity methods, this one lets I/O failures surface directly as IOException.
     */
    Account getAccountByAccountId(String accountId, String domain) throws IOException, AccountNotFoundException, InvalidAuthenticationException;
}
