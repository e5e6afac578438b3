/*
 * Supplies the one TestScript given at construction to every caller: selectNextScript() and
 * getScript() both return that same instance, so a run driven by this selector keeps receiving the
 * one local script.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.agent.api.ScriptSelector;
import biz.teldeno.webmetrics.internal.api.TestScript;

import java.io.File;

/**
 *
 * A simple ScriptSelector implementation that returns a single script for all testing operations
 *
 */
public class MockScriptSelector implements ScriptSelector
{
    private TestScript testScript;
    private File scriptFile;


    public MockScriptSelector(TestScript testScript, File scriptFile)
    {
        this.testScript = testScript;
        this.scriptFile = scriptFile;
    }


    public TestScript selectNextScript()
    {
        return this.testScript;
    }


    public TestScript getScript()
    {
        return this.testScript;
    }
}
