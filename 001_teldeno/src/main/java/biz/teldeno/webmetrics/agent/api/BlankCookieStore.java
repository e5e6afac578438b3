package biz.teldeno.webmetrics.agent.api;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * A cookie store that keeps nothing: requests relayed for a browser carry the browser's own
 * cookies, and the cookies they receive go back to the browser.
 */
public class BlankCookieStore implements CookieStore {

    @Override
    public void addCookie(Cookie cookie) {
        // nothing is kept
    }

    @Override
    public List<Cookie> getCookies() {
        // Always empty, so HttpClient adds no Cookie header of its own beside the browser's.
        return Collections.emptyList();
    }

    @Override
    public boolean clearExpired(Date date) {
        // Nothing is ever kept, so no cookie can have expired.
        return false;
    }

    @Override
    public void clear() {
        // nothing to clear
    }
}
