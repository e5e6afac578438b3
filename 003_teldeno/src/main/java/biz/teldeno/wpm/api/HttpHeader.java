/*
 * A single HTTP header exposed as its name and value.
 */
package biz.teldeno.wpm.api;

public interface HttpHeader {

    public String getName();
    public String getValue();
}
