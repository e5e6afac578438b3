/*
 * Selects one fixed TestScript given at construction and returns that same instance on every call
 * to selectNextScript.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.testscripts.TestScript;

public class SingleScriptSelector implements ScriptSelector {
  private TestScript testScript;

  public SingleScriptSelector(TestScript testScript) {
    this.testScript = testScript;
  }
	@Override
	public TestScript selectNextScript() {
		return testScript;
	}
}
