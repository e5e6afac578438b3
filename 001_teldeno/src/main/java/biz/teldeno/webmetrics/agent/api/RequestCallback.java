package biz.teldeno.webmetrics.agent.api;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.StatusLine;

/**
 * Receives a response as {@link WebmetricsHttpClient} reads it, so that a proxy can stream it
 * back to its own client (the browser) while the request is recorded.
 */
public interface RequestCallback {

    /**
     * The status line of the response, before its headers.
     */
    void handleStatusLine(StatusLine statusLine);

    /**
     * All headers of the response (or of a mocked response), before the body is copied to the
     * request's output stream.
     */
    void handleHeaders(Header[] headers);

    /**
     * @return whether the header is to be written to the header log
     */
    boolean reportHeader(Header header);

    /**
     * The request failed; no (complete) response follows.
     */
    void reportError(RequestError error);

    /**
     * Send what has been handed over so far (status line and headers) to the client at once,
     * e.g. before a connection is upgraded to a WebSocket.
     */
    void earlyCommit() throws IOException;

    /**
     * Set the read timeout of the client's connection, 0 for none.
     */
    void setSocketTimeout(int timeout) throws IOException;
}
