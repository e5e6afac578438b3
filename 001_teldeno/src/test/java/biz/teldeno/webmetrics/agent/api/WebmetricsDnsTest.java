package biz.teldeno.webmetrics.agent.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.xbill.DNS.Cache;

/**
 * require('dns') as a script uses it, against the dnsmasq that .ci/setup.d/modules.sh starts on
 * 127.0.0.1:53.
 */
public class WebmetricsDnsTest {

    private static Object run(String script) {
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "dns", Context.javaToJS(new WebmetricsDns(new Cache()).getJavaScriptApi(), scope));
            return Context.jsToJava(cx.evaluateString(scope, script, "script.js", 1, null), String.class);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void aAndReverseLookupsAgainstTheNamedServer() {
        assertEquals("127.0.0.10 true www.modules.test.", run("dns.setNameServer('127.0.0.1');"
            + "var r = dns.lookup('www.modules.test');"
            + "r.records[0].name + ' ' + r.authoritative + ' ' + dns.reverseLookup('127.0.0.10')[0]"));
    }

    @Test
    public void anUnknownNameIsANonExistentDomain() {
        try {
            run("dns.setNameServer('127.0.0.1'); dns.lookup('nothing.modules.test')");
        } catch (WrappedException e) {
            assertEquals("nothing.modules.test is a non existent domain", e.getWrappedException().getMessage());
            return;
        }
        throw new AssertionError("no error for an unknown name");
    }
}
