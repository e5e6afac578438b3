package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.TransactionReporter;
import biz.teldeno.webmetrics.agent.selenium.JavaScriptExecutor;
import biz.teldeno.webmetrics.testscripts.TestScript;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a Virtual User script through the agent's JavaScriptExecutor, as the validator does, and
 * keeps the transactions it reports.
 */
final class ScriptRunner implements TransactionReporter, ScriptLoader {
    final TestContext testContext = new TestContext();
    final List<TransactionImpl> transactions = new ArrayList<TransactionImpl>();
    private String source;

    ScriptRunner() {
        testContext.fullMode = false;
    }

    /**
     * Runs the script and returns the (last) transaction it reported.
     */
    TransactionImpl run(String script) {
        // The source is set before the executor starts because getScriptContents hands it out when
        // the script is loaded.
        source = script;
        TestScript testScript = new TestScript();
        testScript.setName("script.js");
        GlobalTestContext global = new GlobalTestContext(this);
        global.setLocation("local");
        global.setScriptValidator(true);
        global.captureHeadersInMemory();
        new JavaScriptExecutor(global, testContext, new SingleScriptSelector(testScript), this, 60000, true).startAndWait();
        // A script that reports nothing fails here with a clear message instead of an index error
        // on the empty list.
        if (transactions.isEmpty()) {
            throw new AssertionError("the script reported no transaction");
        }
        return transactions.get(transactions.size() - 1);
    }

    @Override
    public void init(GlobalTestContext context) {
    }

    @Override
    public void startTx() {
    }

    @Override
    public void recordTx(TransactionImpl tx, LogBuffer logBuffer, MonitoringUnitCounter pageLoad, boolean bGetRequestStats,
            int timeout, int elapsed, boolean saveHtmlFiles, LoadTestSettingsImpl loadSettings) {
        // Every reported transaction is kept in order. run returns only the last one.
        transactions.add(tx);
    }

    @Override
    public String getLog() {
        return "";
    }

    @Override
    public void startScreenVideo(WebmetricsControl control) {
    }

    @Override
    public void finish() {
    }

    @Override
    public String getScriptContents(TestScript testScript) {
        // Whatever TestScript is asked for, the answer is the source of the latest run.
        return source;
    }

    @Override
    public String getFilePath(TestScript testScript, String fileName) {
        // File names come back unchanged.
        return fileName;
    }

    @Override
    public void download() {
    }

    @Override
    public void cleanup() {
    }
}
