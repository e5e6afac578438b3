/*
 * Checked wrapper for I/O failures while talking to the home API; it keeps the original cause.
 */
package biz.teldeno.webmetrics.core.security;

import java.io.IOException;

public class HomeApplicationException extends Exception {

    private static final long serialVersionUID = 6795363175585822770L;

    public HomeApplicationException(String message, IOException e) {
        super(message, e);
    }

}
