/*
 * Lists the two body formats a TestScript can store and serve.
 */
package biz.teldeno.webmetrics.testscripts;

public enum TestScriptFormat {
	HTML, JavaScript
	
}
