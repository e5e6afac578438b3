/*
 * Declares how a test script's contents and file paths are obtained, plus separate download and
 * cleanup steps.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.testscripts.TestScript;

import java.io.IOException;

public interface ScriptLoader {
	String getScriptContents(TestScript testScript) throws IOException;
	String getFilePath(TestScript testScript, String fileName);
	
	void download();
	void cleanup();

}
