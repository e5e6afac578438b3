/*
 * Classifies a script as real browser or virtual user; determineScriptType never returns
 * Undetermined.
 */
package biz.teldeno.webmetrics.testscripts;

import biz.teldeno.webmetrics.core.script.TestScriptParser;

public enum TestScriptType {
	RealBrowserUser, VirtualUser, Undetermined;

	public static TestScriptType determineScriptType(String scriptBody) {
		return TestScriptParser.isFullType( scriptBody ) ?
				RealBrowserUser : VirtualUser;
	}
}
