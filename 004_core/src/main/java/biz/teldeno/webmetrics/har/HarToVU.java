package biz.teldeno.webmetrics.har;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Turns a HAR into a Virtual User script that replays its requests through the script's HTTP
 * client: one step per page, titled by the page, holding that page's entries in order; entries
 * that belong to no page go into one last untitled step.
 */
public class HarToVU
{
    /**
     * HttpClient methods that send a request with nothing more than its url.
     */
    private static final Map<String, String> SHORTHAND = new HashMap<String, String>();
    /**
     * HttpClient methods that return a request to be given headers and a body before execute().
     */
    private static final Map<String, String> BUILDER = new HashMap<String, String>();

    static {
        // DELETE maps to "del", not "delete".
        SHORTHAND.put("GET", "get");
        SHORTHAND.put("POST", "post");
        SHORTHAND.put("DELETE", "del");
        SHORTHAND.put("OPTIONS", "options");
        SHORTHAND.put("HEAD", "head");
        BUILDER.put("GET", "newGet");
        BUILDER.put("POST", "newPost");
        BUILDER.put("PUT", "newPut");
        BUILDER.put("DELETE", "newDelete");
        BUILDER.put("OPTIONS", "newOptions");
        BUILDER.put("HEAD", "newHead");
        BUILDER.put("PATCH", "newPatch");
        BUILDER.put("TRACE", "newTrace");
    }

    public static String convert(Har har) {
        // A missing log, page list or entry list counts as empty, which still yields an empty
        // transaction.
        HarLog log = har.getLog() != null ? har.getLog() : new HarLog();
        List<HarPage> pages = log.getPages() != null ? log.getPages() : Collections.<HarPage>emptyList();
        List<HarEntry> entries = log.getEntries() != null ? log.getEntries() : Collections.<HarEntry>emptyList();

        StringBuilder js = new StringBuilder();
        js.append("var c = test.openHttpClient();\n\n");
        js.append("test.beginTransaction();\n");

        // Records every page id, null included, so an entry claimed by any page is kept out of the
        // trailing step.
        Set<String> pageIds = new HashSet<String>();
        for (HarPage page : pages) {
            pageIds.add(page.getId());
            List<HarEntry> pageEntries = new ArrayList<HarEntry>();
            // Scans all entries for each page, so entries keep HAR order within a step. The cost
            // grows with pages times entries.
            for (HarEntry entry : entries) {
                if (Objects.equals(page.getId(), entry.getPageref())) {
                    pageEntries.add(entry);
                }
            }
            appendStep(js, page.getTitle(), pageEntries);
        }

        List<HarEntry> rest = new ArrayList<HarEntry>();
        for (HarEntry entry : entries) {
            // Catches entries with no pageref or a pageref naming no page. With a page whose id is
            // null, null pagerefs are claimed by that page instead.
            if (!pageIds.contains(entry.getPageref())) {
                rest.add(entry);
            }
        }
        if (!rest.isEmpty()) {
            appendStep(js, null, rest);
        }

        js.append("\ntest.endTransaction();\n");
        return js.toString();
    }

    private static void appendStep(StringBuilder js, String title, List<HarEntry> entries) {
        // An untitled step is written as beginStep() with no argument, not beginStep(null).
        js.append("\ntest.beginStep(").append(title != null ? quote(title) : "").append(");\n");
        for (HarEntry entry : entries) {
            // Entries without a request still count toward the step, but they add no line.
            if (entry.getRequest() != null) {
                appendRequest(js, entry.getRequest());
            }
        }
        js.append("test.endStep();\n");
    }

    private static void appendRequest(StringBuilder js, HarRequest req) {
        String method = req.getMethod() != null ? req.getMethod().toUpperCase(Locale.ROOT) : "GET";
        String url = quote(req.getUrl());
        // Only methods in BUILDER are replayed. A method missing there, such as CONNECT, becomes a
        // script comment.
        String builder = BUILDER.get(method);
        if (builder == null) {
            js.append("// ").append(quote(method)).append(' ').append(url)
                    .append(" left out: the HTTP client has no such method\n");
            return;
        }

        List<String> calls = new ArrayList<String>();
        boolean contentType = false;
        if (req.getHeaders() != null) {
            for (HarNameValuePair header : req.getHeaders()) {
                String name = header.getName();
                // HTTP/2 pseudo-headers (":path") are no headers; the client sets Content-Length
                // from the body and sends the cookies it keeps from the replayed responses.
                if (name == null || name.startsWith(":") || name.equalsIgnoreCase("Content-Length")
                        || name.equalsIgnoreCase("Cookie")) {
                    continue;
                }
                // Remembers a Content-Type header so the post data MIME type is not sent as a
                // second one.
                contentType |= name.equalsIgnoreCase("Content-Type");
                calls.add("req.addRequestHeader(" + quote(name) + ", " + quote(header.getValue()) + ");");
            }
        }

        HarPostData postData = req.getPostData();
        // Raw text wins over params. Params are replayed only when text is null.
        if (postData != null && postData.getText() != null) {
            // An empty MIME type adds no header.
            if (!contentType && postData.getMimeType() != null && !postData.getMimeType().isEmpty()) {
                calls.add("req.addRequestHeader(\"Content-Type\", " + quote(postData.getMimeType()) + ");");
            }
            calls.add("req.setRequestBody(" + quote(postData.getText()) + ");");
        } else if (postData != null && postData.getParams() != null) {
            for (HarPostDataParam param : postData.getParams()) {
                calls.add("req.addRequestParameter(" + quote(param.getName()) + ", " + quote(param.getValue()) + ");");
            }
        }

        // The shorthand call is only possible when nothing has to be added to the request. PUT,
        // PATCH and TRACE have no shorthand and fall through to the builder with execute().
        if (calls.isEmpty() && SHORTHAND.containsKey(method)) {
            js.append("c.").append(SHORTHAND.get(method)).append('(').append(url).append(");\n");
        } else if (calls.isEmpty()) {
            js.append("c.").append(builder).append('(').append(url).append(").execute();\n");
        } else {
            // Every builder-style request reuses the name req. This relies on each var
            // re-declaring it in the same script scope.
            js.append("var req = c.").append(builder).append('(').append(url).append(");\n");
            for (String call : calls) {
                js.append(call).append('\n');
            }
            js.append("req.execute();\n");
        }
    }

    /**
     * A JavaScript string literal for the text, or null. A "(" right after "open", "Browser" or
     * "WebDriver" is written as an escape, so that no url or title can make the script look like
     * a Real Browser one (chrome.open(, openBrowser( ...) to TestScriptParser.isFullType.
     */
    static String quote(String text) {
        if (text == null) {
            return "null";
        }
        // Example: a tab, then "x", then a quote becomes "\tx\"" including the outer quotes.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '(':
                    // Checks the escaped output built so far, so the escaping covers a letter
                    // sequence that ends right before this parenthesis.
                    String done = sb.toString();
                    sb.append(done.endsWith("open") || done.endsWith("Browser") || done.endsWith("WebDriver") ? "\\u0028" : "(");
                    break;
                default:
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
