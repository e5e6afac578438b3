package biz.teldeno.webmetrics.agent.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.TransactionReporter;
import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.LoadTestSettingsImpl;
import biz.teldeno.webmetrics.agent.api.LogBuffer;
import biz.teldeno.webmetrics.agent.api.MonitoringUnitCounter;
import biz.teldeno.webmetrics.agent.api.SingleScriptSelector;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.api.TransactionImpl;
import biz.teldeno.webmetrics.agent.api.TransactionStepImpl;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.testscripts.TestScript;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scripts run through the executor as the validator runs them (lite mode, a reporter, a log
 * buffer), checking what the reporter records.
 */
public class ScriptJobsTest {

    /**
     * A fresh folder per test; script.js and any data files are written into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the reporter's recordTx. A failed validation appends a second transaction after
     * the script's own.
     */
    private final List<TransactionImpl> txs = new ArrayList<TransactionImpl>();
    private final List<String> logs = new ArrayList<String>();

    /**
     * Writes the script and runs it to completion, then returns the last recorded transaction. A
     * null accountId leaves the script without an account, which utils.encrypt rejects.
     */
    private TransactionImpl run(String accountId, String script) throws IOException {
        final File dir = tmp.getRoot();
        Files.write(new File(dir, "script.js").toPath(), script.getBytes(StandardCharsets.UTF_8));
        TestScript testScript = new TestScript();
        testScript.setName("script.js");
        testScript.setAccountId(accountId);

        // Scripts and data files are read straight from the temporary folder, so download and
        // cleanup have nothing to do.
        ScriptLoader loader = new ScriptLoader() {
            public String getScriptContents(TestScript ts) throws IOException {
                return new String(Files.readAllBytes(new File(dir, ts.getName()).toPath()), StandardCharsets.UTF_8);
            }
            public String getFilePath(TestScript ts, String fileName) {
                return new File(dir, fileName).getPath();
            }
            public void download() {
            }
            public void cleanup() {
            }
        };
        // The reporter only records: each transaction and the text of its log buffer, in order.
        GlobalTestContext context = new GlobalTestContext(new TransactionReporter() {
            public void init(GlobalTestContext ctx) {
            }
            public void startTx() {
            }
            public void recordTx(TransactionImpl tx, LogBuffer logBuffer, MonitoringUnitCounter counter, boolean screenshot,
                    int userNum, int display, boolean persist, LoadTestSettingsImpl settings) {
                txs.add(tx);
                logs.add(logBuffer.toString());
            }
            public String getLog() {
                return null;
            }
            public void startScreenVideo(WebmetricsControl control) {
            }
            public void finish() {
            }
        });
        context.setLocation("local");
        // Runs as the validator does. This is the mode in which an unbalanced step is reported as
        // a further transaction.
        context.setScriptValidator(true);
        TestContext testContext = new TestContext();
        // Lite mode, as the validator runs it.
        testContext.fullMode = false;
        testContext.display = 0;
        JavaScriptExecutor executor = new JavaScriptExecutor(context, testContext, new SingleScriptSelector(testScript),
                loader, 30000, true) {
            @Override
            protected void setWebmetricsControl(WebmetricsControl control) {
                super.setWebmetricsControl(control);
                // Set after super so that this log buffer is the one the control uses during the
                // run.
                control.setLogBuffer(new LogBuffer(true, false, false));
            }
        };
        // Blocks until the script has finished and its transactions are recorded.
        executor.startAndWait();
        // Takes the last entry, so a validation error recorded after the script's transaction is
        // the one returned. This throws if nothing was recorded.
        return txs.get(txs.size() - 1);
    }

    @Test
    public void transactionAndStepsAreRecordedWithTheirTimes() throws Exception {
        // Each step pauses 400 ms: the first as paused time, the second with true as active time.
        TransactionImpl tx = run(null, "test.beginTransaction();\n"
                + "test.beginStep('first');\n"
                + "test.log('in first');\n"
                + "test.pause(400);\n"
                + "test.endStep();\n"
                + "test.beginStep('second');\n"
                + "test.pause(400, true);\n"
                + "test.assertTrue(1 + 1 == 2);\n"
                + "test.assertThrown(function() { test.fail('x'); });\n"
                + "test.endStep();\n"
                + "test.endTransaction();\n");

        assertEquals(1, txs.size());
        assertTrue(tx.getErrorMessage(), tx.isSuccess());
        assertEquals(2, tx.getStepCount());
        TransactionStepImpl first = tx.getSteps().get(0);
        TransactionStepImpl second = tx.getSteps().get(1);
        assertEquals("first", first.getLabel());
        assertEquals("second", second.getLabel());
        // test.pause(ms) is paused time; test.pause(ms, true) is counted as active time.
        assertTrue(first.getTimePaused() >= 400);
        assertTrue(first.getTimeActive() < 400);
        assertEquals(0, second.getTimePaused());
        assertTrue(second.getTimeActive() >= 400);
        // Only the first step paused, so the transaction's paused time equals that step's.
        assertEquals(first.getTimePaused(), tx.getTimePaused());
        // The log holds only the test.log line, with a newline added.
        assertEquals("in first\n", logs.get(0));
    }

    @Test
    public void failedAssertionFailsTheTransactionAtItsLine() throws Exception {
        TransactionImpl tx = run(null, "test.beginTransaction();\n"
                + "test.beginStep('one');\n"
                + "test.assertTrue(1 > 2, 'boom');\n"
                + "test.endStep();\n"
                + "test.endTransaction();\n");

        assertFalse(tx.isSuccess());
        assertTrue(tx.getErrorMessage(), tx.getErrorMessage().contains("assertTrue() failed! boom"));
        assertEquals(3, tx.getErrorLineNumber());
    }

    @Test
    public void unbalancedStepFailsValidation() throws Exception {
        TransactionImpl tx = run(null, "test.beginTransaction();\n"
                + "test.beginStep('a');\n"
                + "test.endStep();\n"
                + "test.beginStep('b');\n"
                + "test.endTransaction();\n");

        // The script's transaction is recorded as it ran; the validation error comes after it.
        assertEquals(2, txs.size());
        assertTrue(txs.get(0).isSuccess());
        assertFalse(tx.isSuccess());
        assertEquals("Error: beginStep(\"b\") at line 4 has no matching endStep() call", tx.getErrorMessage());
    }

    @Test
    public void csvDataFileIsReadByColumnName() throws Exception {
        // The header row names the columns. The two data rows test a quoted comma, a CRLF line end
        // and a doubled quote, which reads back as a single quote.
        Files.write(new File(tmp.getRoot(), "users.csv").toPath(),
                "name,pass\n\"Smith, John\",x1\r\nJane,\"q\"\"2\"\n".getBytes(StandardCharsets.UTF_8));
        TransactionImpl tx = run(null, "test.beginTransaction();\n"
                + "test.beginStep('csv');\n"
                + "var users = test.getCSV('users.csv');\n"
                + "test.assertTrue(users.size() == 2, 'size');\n"
                + "test.assertEquals('Smith, John', users.get(0).get('name'));\n"
                + "test.assertEquals('q\"2', users.get(1).get('pass'));\n"
                + "test.log(users.random().get('name'));\n"
                + "test.endStep();\n"
                + "test.endTransaction();\n");

        assertTrue(tx.getErrorMessage(), tx.isSuccess());
        // random() may pick either row, so either name is accepted.
        assertTrue(logs.get(0), logs.get(0).equals("Smith, John\n") || logs.get(0).equals("Jane\n"));
    }

    @Test
    public void missingCsvFileFailsTheScript() throws Exception {
        TransactionImpl tx = run(null, "test.beginTransaction();\n"
                + "test.beginStep('csv');\n"
                + "test.getCSV('none.csv');\n"
                + "test.endStep();\n"
                + "test.endTransaction();\n");

        assertFalse(tx.isSuccess());
        assertTrue(tx.getErrorMessage(), tx.getErrorMessage().contains("Problem fetching CSV file"));
    }

    @Test
    public void utilsHashEncodeDateAndCrypt() throws Exception {
        // Account "123" is what lets encrypt and decrypt run. Worked values: one day is 86400000
        // ms, 1 h 2 min 3 s is 3723000 ms, and GMT+02:00 is 7200000 ms.
        TransactionImpl tx = run("123", "test.beginTransaction();\n"
                + "test.beginStep('utils');\n"
                + "test.assertEquals('900150983cd24fb0d6963f7d28e17f72', utils.md5('abc'));\n"
                + "test.assertEquals('YWJj', utils.base64('abc'));\n"
                + "test.assertEquals('616263', utils.toHex('abc'));\n"
                + "test.assertEquals('abc', utils.fromHex('616263').toString());\n"
                + "test.assertEquals('616263', utils.toHex(utils.fromHex('616263')));\n"
                + "var d = new java.util.Date(0);\n"
                + "test.assertTrue(utils.addDays(d, 1).getTime() == 86400000, 'addDays');\n"
                + "test.assertTrue(utils.addTime(d, 1, 2, 3).getTime() == 3723000, 'addTime');\n"
                + "test.assertTrue(utils.getTimezoneOffsetUTC('GMT+02:00', d) == 7200000, 'offset');\n"
                + "var secret = utils.encrypt('secret text');\n"
                + "test.assertNotEquals('secret text', secret);\n"
                + "test.assertEquals('secret text', utils.decrypt(secret));\n"
                + "test.endStep();\n"
                + "test.endTransaction();\n");

        assertTrue(tx.getErrorMessage(), tx.isSuccess());
    }

    @Test
    public void cryptNeedsAnAccountId() throws Exception {
        // With no account id, utils.encrypt fails the script.
        TransactionImpl tx = run(null, "test.beginTransaction();\n"
                + "test.beginStep('utils');\n"
                + "utils.encrypt('secret text');\n"
                + "test.endStep();\n"
                + "test.endTransaction();\n");

        assertFalse(tx.isSuccess());
        assertTrue(tx.getErrorMessage(), tx.getErrorMessage().contains("requires \"accountid\""));
    }
}
