package biz.teldeno.webmetrics.testscripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class TestScriptJsonTest
{
    @Test
    public void aScriptWrittenToJsonReadsBackWithItsDatesAndVersionHistory() throws Exception
    {
        TestScript script = new TestScript();
        script.setId("s1");
        script.setAccountId("a1");
        script.setName("Checkout");
        script.setScriptType(TestScriptType.VirtualUser);
        script.setValidationState(TestScriptValidationState.VALID);
        // 2016-03-01T12:30:05.250Z
        script.setCreated(new Date(1456835405250L));
        // One minute after created.
        script.setLastValidated(new Date(1456835465000L));
        TestScriptVersionInfo first = new TestScriptVersionInfo("v1", "ann", new Date(1456835405250L));
        first.addStepLabel(1, "Home");
        first.addStepLabel(2, "Cart");
        script.addNewVersion(first);
        // v2 is dated a day after v1 but 250 ms earlier in the second, so its written date ends in
        // .000.
        script.addNewVersion(new TestScriptVersionInfo("v2", "bob", new Date(1456921805000L)));

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(script);
        // Dates are written as ISO-8601 strings in UTC with milliseconds.
        assertTrue(json, json.contains("\"created\":\"2016-03-01T12:30:05.250Z\""));
        // The script's lastModified is the newest version's date.
        assertTrue(json, json.contains("\"lastModified\":\"2016-03-02T12:30:05.000Z\""));

        TestScript read = mapper.readValue(json, TestScript.class);
        // The display name is the name followed by the script type in parentheses.
        assertEquals("Checkout (VirtualUser)", read.getDisplayName());
        assertEquals(TestScriptValidationState.VALID, read.getValidationState());
        assertEquals(script.getCreated(), read.getCreated());
        assertEquals(script.getLastValidated(), read.getLastValidated());
        assertEquals(2, read.getVersionHistory().size());
        // Versions keep their add order: v2 is newest and v1 is oldest.
        assertEquals("v2", read.getNewestVersion().getVersionId());
        TestScriptVersionInfo oldest = read.getOldestVersion();
        assertEquals("v1", oldest.getVersionId());
        assertEquals("ann", oldest.getModifiedByUsername());
        assertEquals(first.getLastModified(), oldest.getLastModified());
        assertEquals(2, oldest.getStepLabels().size());
        assertEquals(2, oldest.getStepLabels().get(1).getStepNum());
        assertEquals("Cart", oldest.getStepLabels().get(1).getStepName());
        // The script id pairs the script's id with the newest version id.
        assertEquals(new TestScriptId("s1", "v2"), read.getTestScriptId());
    }

    @Test
    public void theBodyTravelsAsScriptBodyInTheFormatPreparedAndHtmlNeedsToBeAvailable() throws Exception
    {
        TestScript script = new TestScript();
        script.setScriptBodyJavaScript("var c = test.openHttpClient();");
        script.setScriptBodyHtml("<table></table>");
        ObjectMapper mapper = new ObjectMapper();

        // HTML is asked for but is not yet listed as available, so the JavaScript body is written.
        script.prepareForSerialization(TestScriptFormat.HTML);
        String json = mapper.writeValueAsString(script);
        // Only scriptBody is written; the format-specific bodies stay out of the JSON.
        assertFalse(json, json.contains("scriptBodyJavaScript"));
        assertFalse(json, json.contains("scriptBodyHtml"));
        TestScript read = mapper.readValue(json, TestScript.class);
        assertEquals(TestScriptFormat.JavaScript, read.getFormat());
        assertEquals("var c = test.openHttpClient();", read.getScriptBody());

        // Once HTML is listed as available, the same request gives the HTML body.
        script.addAvailableFormat(TestScriptFormat.HTML);
        script.prepareForSerialization(TestScriptFormat.HTML);
        read = mapper.readValue(mapper.writeValueAsString(script), TestScript.class);
        assertEquals(TestScriptFormat.HTML, read.getFormat());
        assertEquals("<table></table>", read.getScriptBody());
    }
}
