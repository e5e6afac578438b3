package biz.teldeno.webmetrics.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertHarTest
{
    /**
     * Two pages, one entry on each: a GET on p1 and a form POST on p2. The expected script has one
     * step per page, named by its title, holding that page's entries.
     */
    static final String HAR = "{\"log\": {\"pages\": [{\"id\": \"p1\", \"title\": \"Home\"}, {\"id\": \"p2\", \"title\": \"Login\"}],\n"
            + " \"entries\": [{\"pageref\": \"p1\", \"request\": {\"method\": \"GET\", \"url\": \"http://127.0.0.1/\"}},\n"
            + "  {\"pageref\": \"p2\", \"request\": {\"method\": \"POST\", \"url\": \"http://127.0.0.1/login\",\n"
            + "    \"postData\": {\"mimeType\": \"application/x-www-form-urlencoded\", \"text\": \"user=a\"}}}]}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsAHarFileToAScript() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.js");
        assertTrue(convert(out, write("in.har", HAR)).contains("Saving '" + out + "'..."));

        assertEquals("var c = test.openHttpClient();\n\ntest.beginTransaction();\n\n"
                + "test.beginStep(\"Home\");\nc.get(\"http://127.0.0.1/\");\ntest.endStep();\n\n"
                + "test.beginStep(\"Login\");\nvar req = c.newPost(\"http://127.0.0.1/login\");\n"
                + "req.addRequestHeader(\"Content-Type\", \"application/x-www-form-urlencoded\");\n"
                + "req.setRequestBody(\"user=a\");\nreq.execute();\ntest.endStep();\n\ntest.endTransaction();\n",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void reportsFilesThatAreNoHarOrMissing() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.js");
        // Valid JSON that is no HAR gives a message and no output file, not an exception.
        assertTrue(convert(out, write("package.json", "{\"name\": \"app\"}")).contains("Unable to read file as HAR"));
        assertFalse(out.exists());
        try {
            // A missing input, unlike that, throws.
            convert(out, new File(tmp.getRoot(), "missing.har"));
            fail("converted a missing file");
        }
        catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to open file"));
        }
    }

    File write(String name, String text) throws Exception
    {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs "-convert out in" through Main and gives what it printed. */
    static String convert(File out, File in)
    {
        // System.out is global to the JVM, so it is put back in finally, even when process throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Main runs in this JVM here, so the -convert path has to return rather than end the
            // JVM.
            new Main().process(new String[] {"-convert", out.getPath(), in.getPath()});
        }
        finally {
            System.setOut(stdout);
        }
        return printed.toString();
    }
}
