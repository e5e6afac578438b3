/*
 * Runs one local script file through JavaScriptExecutor for validation. test() prints where the
 * agent config file is expected, wraps the script in a TestScript, a MockScriptSelector and a
 * ScriptLoader that reads files from the script's own directory, and picks JS_FULL or JS_LITE from
 * the script text. It then configures a GlobalTestContext around a ValidationReporter, runs the
 * executor to completion, and lets the reporter write its files even when the run throws. When no
 * exception escapes, the JVM is ended.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.agent.ScriptLoader;
import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.LogBuffer;
import biz.teldeno.webmetrics.agent.api.ScriptSelector;
import biz.teldeno.webmetrics.agent.api.WebmetricsControl;
import biz.teldeno.webmetrics.agent.config.AgentSettings;
import biz.teldeno.webmetrics.agent.selenium.JavaScriptExecutor;
import biz.teldeno.webmetrics.core.event.EventHandler;
import biz.teldeno.webmetrics.core.script.TestScriptParser;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.internal.api.TestScript;
import biz.teldeno.webmetrics.internal.api.TestScriptType;
import biz.teldeno.webmetrics.internal.api.TransactionFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 
 * Runs a local script file using {@link JavaScriptExecutor}
 *
 */
public class ScriptTester
{
    public static void test(String file, String browser, boolean firebug, boolean terminateOnError) throws Exception
    {
        // Locate the agent config file
        File configFile = AgentSettings.configFile();

        System.out.println("");
        System.out.println("******************************************************");

        if (configFile.exists())
        {
            System.out.println("Using config file at:");
            System.out.println("");
            System.out.println(configFile.getAbsolutePath());
        }
        else
        {
            System.out.println("No config file detected at:");
            System.out.println("");
            System.out.println(configFile.getAbsolutePath());
            System.out.println("");
            System.out.println("If you create this file, you can specify where Firefox is located by adding the following line: ");
            System.out.println("");
            System.out.println("FF=C:\\\\Path\\\\To\\\\firefox.exe");
        }

        System.out.println("******************************************************");
        System.out.println("");

        File script = new File(file);
        // Fails before any executor or reporter work starts, so no output files are written for a
        // missing script.
        if (!script.exists())
        {
            throw new IllegalArgumentException("Script not found at " + file);
        }

        // getParentFile() is null for a bare name such as test.js; new File(null, name) then
        // resolves against the working directory, where such a script lives.
        final File parentDir = script.getParentFile();
        TestScript testScript = new TestScript("TEST", 0L, script.getName());

        final ScriptSelector scriptSelector = new MockScriptSelector(testScript, script);
        // The files are already local, so download() and cleanup() do nothing and every lookup,
        // including the script contents, resolves relative to parentDir.
        final ScriptLoader downloader = new ScriptLoader<TestScript>()
        {
            public String getFilePath(TestScript script, String fileName)
            {
                return new File(parentDir, fileName).getAbsolutePath();
            }


            public void download()
            {
            }


            public void cleanup()
            {
            }


            public String getScriptContents(TestScript script) throws IOException
            {
                return IOUtils.readFully(new FileInputStream(new File(parentDir, script.getName())));
            }
        };

        // The whole script is read once here only to choose the type; the executor receives the
        // choice as a boolean flag.
        final TestScriptType type =
                TestScriptParser.isFullType(IOUtils.readFully(new FileInputStream(script)))
                        ? TestScriptType.JS_FULL 
                        : TestScriptType.JS_LITE;

        final ValidationReporter reporter = new ValidationReporter();

        // Set all the relevant attributes to make sure we get good diagnostic
        // data
        GlobalTestContext testContext = new GlobalTestContext(reporter);
        testContext.setLocation("local");
        testContext.setValidation(true);
        testContext.captureHeadersInMemory();
        testContext.captureRequestContentsInMemory();
        testContext.captureFullContentInMemory();
        testContext.setCheckTimeout(false);

        try
        {

            // Launch
            JavaScriptExecutor js =
                    new JavaScriptExecutor(testContext, scriptSelector, 0, downloader, (type == TestScriptType.JS_FULL), browser, 1,
                            firebug, terminateOnError, new TransactionFactoryImpl())
                    {

                        // Lets the parent install the control first, then gives it a new LogBuffer
                        // with this validator's own settings.
                        @Override
                        protected void setWebmetricsControl(WebmetricsControl webmetricsControl)
                        {
                            super.setWebmetricsControl(webmetricsControl);
                            webmetricsControl.setLogBuffer(new LogBuffer(true, true, false));
                        }
                    };

            // Registered before startAndWait() so the screenshot is taken when the executor fires
            // beforeCleanup, ahead of its cleanup.
            js.beforeCleanup.add(new EventHandler()
            {
                public void handle(Object eventSource, Object eventArgs) throws Exception
                {
                    reporter.takeScreenshot();
                }
            });

            js.startAndWait();
        }
        finally
        {
            // In finally so the validation log and HAR are written even when the executor throws.
            reporter.finish();
        }

        // Force the JVM to exit once the run is done
        System.exit(1);
    }
}
