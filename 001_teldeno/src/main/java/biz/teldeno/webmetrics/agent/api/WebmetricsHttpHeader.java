package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.HttpHeader;

/**
 * One response header as handed to scripts.
 */
public class WebmetricsHttpHeader implements HttpHeader {

    private final String name;
    private final String value;

    public WebmetricsHttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // E.g. the name Content-Type and the value text/html give "Content-Type: text/html".
        return name + ": " + value;
    }
}
