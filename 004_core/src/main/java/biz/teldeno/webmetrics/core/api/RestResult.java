/*
 * Outcome flag of a response; addError turns OK into ERROR.
 */
package biz.teldeno.webmetrics.core.api;

public enum RestResult {
    OK, ERROR;

    public boolean ok() {
        return this == OK;
    }

    public boolean error() {
        return this == ERROR;
    }
}
