/*
 * Three-level health status for a test: GREEN, YELLOW or RED.
 */
package biz.teldeno.webmetrics.internal.api;

public enum TestHealth {
  GREEN, YELLOW, RED;
}
