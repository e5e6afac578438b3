/*
 * Runs one script file through the agent's JavaScript executor in a real or emulated browser, then
 * ends the JVM with exit code 1 if the validation reporter recorded an error and 0 otherwise. It
 * validates the browser name and the file, decides the script type from the file text, and wires a
 * single-script selector, a loader over the script's own directory, and a
 * ValidationReporter-backed global context into the executor. Several static logging flags and the
 * default proxy port are set for the whole process before the run.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.LogBuffer;
import biz.teldeno.webmetrics.agent.api.SingleScriptSelector;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.api.TransactionImpl;
import biz.teldeno.webmetrics.agent.api.TransactionLifecycleEventListener;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.agent.api.WebmetricsHttpClient;
import biz.teldeno.webmetrics.agent.api.WebmetricsWebDriver;
import biz.teldeno.webmetrics.agent.browser.BrowserLocator;
import biz.teldeno.webmetrics.agent.browser.BrowserSetup;
import biz.teldeno.webmetrics.agent.browser.Browsers;
import biz.teldeno.webmetrics.agent.browser.EmulatedBrowsers;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.selenium.JavaScriptExecutor;
import biz.teldeno.webmetrics.core.script.TestScriptParser;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.testscripts.TestScript;
import biz.teldeno.webmetrics.testscripts.TestScriptType;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ScriptTester {
    /**
     * Never returns normally: it ends in System.exit, or it throws before that. The proxy port
     * 4446 differs from the 4445 used by Main's proxy mode.
     */
    public static void test(TestOptions options) throws Exception {

        // use a separate default proxy port
        AgentSettings.setDefaultProxyPort(4446);

        final GlobalTestContext globalTestContext;

        // testContext
        TestContext testContext = new TestContext();
        testContext.defaultBrowser = options.browser;
        testContext.userNum = 0;
        testContext.display = 0;

        // logging
        if (options.proxyVerbose) {
            // These are static switches. They are only ever set to true here, never reset.
            WebmetricsHttpClient.LOG_TIMINGS = true;
        }

        if (options.verbose) {
            WebmetricsWebDriver.LOG_COMMANDS = true;
            BrowserSetup.EnableFirefoxWebdriverLogging = true;
        }

        // validate browser
        if (!Browsers.isBrowserName(options.browser)) {

            // unknown browser
            ArrayList<String> browsers = Browsers.allRealBrowsers();

            // The message lists every real browser, plus the emulated ones when emulation is
            // enabled. Main prints the resulting IllegalArgumentException message to stdout.
            String message = "Unsupported browser '" + options.browser + "'.\n\n";
            message += "-browser can be one of the following:\n\n";

            for (String browser : browsers) {
                message += String.format("   %s\n", browser);
            }

            if (EmulatedBrowsers.isEmulatedBrowsingEnabled()) {
                // display additional emulated browsers
                message += "\nAlso '-browser' can be set to one of the following Emulated Mobile browsers:\n\n";
                browsers = EmulatedBrowsers.all();

                for (String browser : browsers) {
                    message += String.format("   %s\n", browser);
                }
            }

            throw new IllegalArgumentException(message);
        }

        // ensure we have browser configured
        BrowserLocator.checkBrowserConfiguration(options.browser);

        File scriptFile = new File(options.filePath);
        if (!scriptFile.exists()) {
            throw new IllegalArgumentException("Unable to open file '" + options.filePath + "'!");
        }

        // The file is read once here only to classify it, and FileSystemScriptLoader reads it
        // again during the run. Full-type text means RealBrowserUser, anything else VirtualUser,
        // and fullMode mirrors that choice.
        TestScriptType type = (TestScriptParser.isFullType(IOUtils.readFully(new FileInputStream(scriptFile)))) ? TestScriptType.RealBrowserUser : TestScriptType.VirtualUser;
        testContext.fullMode = type == TestScriptType.RealBrowserUser;

        // testScript
        File parentDir = scriptFile.getParentFile();
        // For a bare name such as "test.js", getParentFile is null. The loader's new File(null,
        // name) then resolves against the working directory, which is the same place the file was
        // found.
        TestScript testScript = new TestScript();
        testScript.setName(scriptFile.getName());

        // for cryptographic APIs (utils.encrypt and utils.decrypt) we *NEED* AccountId
        if (options.accountId != null) {
            // Without -accountid the script keeps no account id.
            testScript.setAccountId(options.accountId);
        }

        // script selector
        SingleScriptSelector scriptSelector = new SingleScriptSelector(testScript);

        // downloader
        ScriptLoader downloader = new FileSystemScriptLoader(parentDir);

        // prepare reporter
        final ValidationReporter reporter = new ValidationReporter();

        // globalTestContext
        globalTestContext = new GlobalTestContext(reporter);
        // The global context is marked as a local validator run and keeps headers, request bodies
        // and full content in memory for the reporter.
        globalTestContext.setLocation("local");
        globalTestContext.setScriptValidator(true);
        globalTestContext.captureHeadersInMemory();
        globalTestContext.captureRequestContentsInMemory();
        globalTestContext.captureFullContentInMemory();
        globalTestContext.setCheckTimeout(options.checkTimeout);

        // prepare JS executor
        try {

            // custom JS executor that installs a real log buffer
            JavaScriptExecutor js = new JavaScriptExecutor(globalTestContext, testContext, scriptSelector, downloader, JavaScriptExecutor.DEFAULT_TIMEOUT, options.terminateOnError) {
                // The base setup runs first, then the log buffer is replaced so messages from the
                // script's log writers are actually output.
                @Override
                protected void setWebmetricsControl(WebmetricsControl webmetricsControl) {
                    super.setWebmetricsControl(webmetricsControl);

                    // use real log buffer to allow writers to output messages
                    webmetricsControl.setLogBuffer(new LogBuffer(true, true, false));
                }
            };
            // Of these callbacks only beforeEnvironmentCleanup does anything: it lets the reporter
            // take a screenshot before the browser environment is torn down.
            js.registerTransactionLifecycleEventListener(new TransactionLifecycleEventListener() {
                @Override
                public void transactionStarted(WebmetricsControl webmetricsControl, TransactionImpl tx) {
                    // not used
                }

                @Override
                public void beforeHttpRequestsAborted(WebmetricsControl webmetricsControl, TransactionImpl tx) {
                    // not used
                }

                @Override
                public void transactionEnded(WebmetricsControl webmetricsControl, TransactionImpl tx) {
                    // not used
                }

                @Override
                public void beforeEnvironmentCleanup(WebmetricsControl webmetricsControl) {
                    reporter.takeScreenshot(webmetricsControl);
                }


            });


            // TEST !
            js.startAndWait();
        }
        finally {
            // finish runs even when startAndWait throws. In that case the exception propagates and
            // neither exit call below is reached.
            reporter.finish();
        }

        // ERROR ?
        if (reporter.hasError()) {
            // Exit code 1 marks a failed validation, and 0 marks success.
            System.exit(1);
        }
        else {
            // OK
            System.exit(0);
        }
    }
}
