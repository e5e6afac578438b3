package biz.teldeno.webmetrics.har;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import biz.teldeno.webmetrics.core.script.TestScriptParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.codehaus.jackson.map.JsonMappingException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class HarToVUTest
{
    /** Two pages, a GET and a POST, an entry of no page; browser-style extras and float times. */
    static final String HAR = "{\"log\": {\"version\": \"1.2\", \"creator\": {\"name\": \"devtools\", \"version\": \"1\"},\n"
            + " \"pages\": [{\"id\": \"page_1\", \"title\": \"Home \\\"start\\\" chrome.open(x)\", \"startedDateTime\": \"2024-05-01T10:00:00.123Z\",\n"
            + "    \"pageTimings\": {\"onContentLoad\": 120.5, \"onLoad\": 300}},\n"
            + "   {\"id\": \"page_2\", \"title\": \"Sign in\", \"startedDateTime\": \"2024-05-01T12:00:01+02:00\"}],\n"
            + " \"entries\": [{\"pageref\": \"page_1\", \"startedDateTime\": \"2024-05-01T10:00:00.200Z\", \"time\": 81.25, \"_priority\": \"High\",\n"
            + "    \"request\": {\"method\": \"GET\", \"url\": \"http://127.0.0.1/index.html?q=a%20b\", \"httpVersion\": \"h2\",\n"
            + "      \"headers\": [{\"name\": \":authority\", \"value\": \"127.0.0.1\"}, {\"name\": \"Accept\", \"value\": \"text/html\"},\n"
            + "                  {\"name\": \"Cookie\", \"value\": \"s=1\"}], \"headersSize\": -1, \"bodySize\": 0},\n"
            + "    \"response\": {\"status\": 200, \"content\": {\"size\": 10, \"mimeType\": \"text/html\", \"text\": \"<p>\"}},\n"
            + "    \"timings\": {\"blocked\": 0.5, \"dns\": -1, \"send\": 0.1, \"wait\": 80, \"receive\": 0.65, \"_blocked_queueing\": 0.2}},\n"
            + "  {\"pageref\": \"page_2\", \"startedDateTime\": \"2024-05-01T10:00:01.000Z\",\n"
            + "    \"request\": {\"method\": \"post\", \"url\": \"http://127.0.0.1/login\",\n"
            + "      \"headers\": [{\"name\": \"Content-Length\", \"value\": \"99\"}],\n"
            + "      \"postData\": {\"mimeType\": \"application/x-www-form-urlencoded\", \"text\": \"user=a&msg=\\\"hi\\\"\\n\\\\x\"}}},\n"
            + "  {\"request\": {\"method\": \"DELETE\", \"url\": \"http://127.0.0.1/session\"}}]}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsAHarFileToAVirtualUserScript() throws Exception
    {
        File file = tmp.newFile("in.har");
        Files.write(file.toPath(), HAR.getBytes(StandardCharsets.UTF_8));
        String script = HarToVU.convert(new HarFileReader().readHarFile(file));

        // The converted script is expected not to be the full script type.
        assertFalse(script, TestScriptParser.isFullType(script));
        // Of the first entry's headers only Accept is kept; :authority and Cookie are dropped. The
        // lowercase post becomes newPost, Content-Length is dropped and Content-Type comes from
        // the postData mimeType. The body's quotes, newline and backslash arrive unescaped, and
        // the title is passed as it stands. The entry with no page gets a beginStep with no title
        // and a plain del with no execute.
        assertEquals("openHttpClient\nbeginTransaction\n"
                + "beginStep|Home \"start\" chrome.open(x)\nnewGet|http://127.0.0.1/index.html?q=a%20b\n"
                + "addRequestHeader|Accept|text/html\nexecute\nendStep\n"
                + "beginStep|Sign in\nnewPost|http://127.0.0.1/login\n"
                + "addRequestHeader|Content-Type|application/x-www-form-urlencoded\n"
                + "setRequestBody|user=a&msg=\"hi\"\n\\x\nexecute\nendStep\n"
                + "beginStep\ndel|http://127.0.0.1/session\nendStep\nendTransaction", run(script));
    }

    @Test
    public void readerGivesNullForAMissingFileAndFailsOnOtherJson() throws Exception
    {
        HarFileReader reader = new HarFileReader();
        // A missing file gives null rather than an exception, while JSON that is not a HAR log
        // fails mapping.
        assertNull(reader.readHarFile(new File(tmp.getRoot(), "missing.har")));
        File file = tmp.newFile("package.json");
        Files.write(file.toPath(), "{\"name\": \"app\", \"version\": \"1.0\"}".getBytes(StandardCharsets.UTF_8));
        try {
            reader.readHarFile(file);
            fail("read as HAR");
        }
        catch (JsonMappingException expected) {
        }
    }

    /** Runs the script against one object standing for test, client and request; lists its calls. */
    static String run(String script)
    {
        // Rhino's Context is bound to the current thread; the exit in finally pairs with this
        // enter.
        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            cx.evaluateString(scope, "var calls = []; var test = {};\n"
                    + "['openHttpClient', 'beginTransaction', 'beginStep', 'endStep', 'endTransaction', 'get', 'post', 'del',"
                    + " 'newGet', 'newPost', 'addRequestHeader', 'setRequestBody', 'addRequestParameter', 'execute']"
                    + ".forEach(function (n) { test[n] = function () {"
                    + " calls.push([n].concat(Array.prototype.slice.call(arguments)).join('|')); return test; }; });\n"
                    + script, "script.js", 1, null);
            NativeArray calls = (NativeArray) scope.get("calls", scope);
            StringBuilder sb = new StringBuilder();
            for (Object call : calls.toArray()) {
                // Separates calls with newlines, with none before the first.
                sb.append(sb.length() > 0 ? "\n" : "").append(call);
            }
            return sb.toString();
        }
        finally {
            Context.exit();
        }
    }
}
