package biz.teldeno.webmetrics.internal.api;

import biz.teldeno.webmetrics.agent.api.ScriptSelector;

/**
 * Simple class that implements the ScriptSelector interface and only
 * returns a single script.
 */
public class SingleScriptSelector implements ScriptSelector<TestScript> {

    private TestScript script;
    
    
    /**
     * Every call to selectNextScript returns this one script, whatever its share.
     */
    public SingleScriptSelector(TestScript script) {
        this.script = script;
    }

    @Override
    public TestScript selectNextScript() {
        return script;
    }

    @Override
    public TestScript getScript() {
        return script;
    }

}
