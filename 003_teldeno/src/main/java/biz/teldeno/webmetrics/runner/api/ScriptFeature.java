/*
 * Enumerates script features, each tied to a lowercase string that fromValue and toValue convert
 * between.
 */
package biz.teldeno.webmetrics.runner.api;

public enum ScriptFeature {
	 SIMPLE_HTTP_CLIENT ("simple_http_client"),
	 HEADLESS_BROWSER ("headless_browser"),
	 REAL_BROWSER ("real_browser"),
	 FIREFOX ("firefox");
	 
	 
	 protected String value;
	 private ScriptFeature(String value) {
		 this.value = value;
	 }
	 
    /**
     * Walks all constants with an exact, case-sensitive match and returns null for null or unknown
     * strings rather than throwing as valueOf would.
     */
    public static ScriptFeature fromValue(String value) {
        if (value == null) {
            return null;
        }

        for (ScriptFeature feature : values()) {
        	 if (feature.value.equals(value)) {
                  return feature;
             }
        }

        return null;
    }
	 
	
	  public String toValue() {
	      return this.value;
	  }
}
