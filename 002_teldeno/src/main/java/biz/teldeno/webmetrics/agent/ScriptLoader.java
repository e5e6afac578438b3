package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.agent.api.BaseTestScript;

import java.io.IOException;

/**
 * Reads test script contents, gives file paths for a script from a postfix, and downloads and
 * cleans up scripts.
 */
public interface ScriptLoader<T extends BaseTestScript> {
    String getScriptContents(T testScript) throws IOException;
    String getFilePath(T testScript, String postfix);
    void download();
    void cleanup();
}
