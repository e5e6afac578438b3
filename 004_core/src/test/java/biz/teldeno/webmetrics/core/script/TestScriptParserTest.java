package biz.teldeno.webmetrics.core.script;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestScriptParserTest
{
    @Test
    public void tellsRealBrowserScriptsFromVirtualUserScripts()
    {
        // openBrowser and chrome calls mark the full type; a script that only opens an HTTP client
        // does not.
        assertTrue(TestScriptParser.isFullType("var d = test.openBrowser();\nd.get('http://127.0.0.1/');"));
        assertTrue(TestScriptParser.isFullType("test.beginTransaction();\nchrome.open('http://127.0.0.1/');"));
        assertFalse(TestScriptParser.isFullType("var c = test.openHttpClient();\nc.get('http://127.0.0.1/');"));
    }
}
