/*
 * Kinds of test script. BROWSER and JS_FULL report RBU; SIMPLE and JS_LITE report VU.
 */
package biz.teldeno.webmetrics.internal.api;

public enum TestScriptType {
  BROWSER, SIMPLE, JS_FULL ,JS_LITE;
  
  public String getType() {
    return isRbu() ? "RBU" : "VU";
  }

  public boolean isRbu() {
    return this == JS_FULL || this == BROWSER;
  }
}
