/*
 * Command-line entry point that prints the tool's version, parses arguments into a shared static
 * TestOptions, and then takes one of three paths: run a standalone recording proxy, convert a HAR
 * file into a Basic script, or validate a script in a browser through ScriptTester. processArgs
 * must fill the options before process branches, because every branch reads them. Proxy mode is
 * checked first, then conversion, then testing, and the first path that applies is the only one
 * that runs.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.agent.api.GlobalTestContext;
import biz.teldeno.webmetrics.agent.api.StreamManager;
import biz.teldeno.webmetrics.agent.api.TestContext;
import biz.teldeno.webmetrics.agent.api.WebmetricsDns;
import biz.teldeno.webmetrics.agent.api.WebmetricsHttpClient;
import biz.teldeno.webmetrics.agent.browser.BrowserCheckException;
import biz.teldeno.webmetrics.agent.selenium.WebmetricsProxyHandler;
import biz.teldeno.webmetrics.core.util.CLIUtil;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.webmetrics.har.Har;
import biz.teldeno.webmetrics.har.HarToVU;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.openqa.jetty.http.HttpContext;
import org.openqa.jetty.http.HttpHandler;
import org.openqa.jetty.jetty.Server;
import org.openqa.selenium.remote.server.DefaultDriverSessions;
import org.openqa.selenium.server.ProxyHandler;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumDriverResourceHandler;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.browserlaunchers.BrowserLauncherFactory;
import org.xbill.DNS.Cache;

public class Main {

    private final static String DECLARATION = "Exampleco Web Performance Script Validator";
    private final static String COPYRIGHT = "Copyright (c) Exampleco Inc - All Rights Reserved.";
    /**
     * Not final, because main replaces it with the value read from version.txt when that resource
     * has one.
     */
    private static String VERSION = "1.0";

    protected static final String KEEP_BROWSER_ON_ERROR_OPTION = "keepbrowseronerror";
    protected static final String BROWSER_OPTION = "browser";
    protected static final String BROWSER_OPTION_DESCR = "Specify browser to use (e.g. FF)";
    protected static final String CHECK_TIMEOUTS_OPTION = "checktimeout";
    protected static final String VERBOSE_OPTION = "verbose";
    protected static final String PROXY_VERBOSE_OPTION = "proxyverbose";
    protected static final String ACCOUNT_ID_OPTION = "accountid";
    protected static final String CONVERT_OPTION = "convert";
    protected static final String PROXY_OPTION = "asproxy";

    /**
     * Shared by the whole run: processArgs and processCommandLine write into it, and process,
     * runAsProxy and convertHARtoScript read it.
     */
    private static TestOptions options = new TestOptions();


    public static void main(String[] args) throws Exception {

        // get version number
        InputStream is = Main.class.getResourceAsStream("/version.txt");
        // With no version.txt on the classpath, the built-in "1.0" is printed.
        if (is != null) {
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(is));
                String line = null;
                String version = null;
                // Every line is scanned, so the last "version=" line wins. For example,
                // "version=2.3.1" yields "2.3.1", which is everything after the first '='.
                while ((line = input.readLine()) != null) {
                    if (line.startsWith("version=")) {
                        version = line.substring(line.indexOf('=') + 1);
                    }
                }
                if (version != null) {
                    VERSION = version;
                }
            } catch (Exception e) {
                // A failure while reading the version is only reported, and startup continues with
                // the previous VERSION.
                System.err.println("main() EXCEPTION: " + e.getMessage());
                e.printStackTrace();
            }
        }

        System.out.println(DECLARATION + " " + VERSION);
        System.out.println(COPYRIGHT);

        Main main = new Main();
        // On the testing path ScriptTester ends the JVM with System.exit, so process does not
        // return there.
        main.process(args);
    }

    /**
     * Returns true only when the chosen path finishes successfully. Bad arguments or a help
     * request print usage and return false.
     */
    public boolean process(String[] args) {
        boolean ret = false;

        if (processArgs(args)) {
            if (options.asProxy) {
                try {
                    // runAsProxy loops forever once the server starts, so it leaves only by an
                    // exception, which is printed and turned into false.
                    return runAsProxy();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // CONVERT if needed
            if (options.convertHarToScriptFile != null) {
                // convert then exit
                try {
                    // A missing HAR file raises IllegalArgumentException, which is not an
                    // IOException, so it is not caught here and propagates out of process.
                    return convertHARtoScript(options);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // video
            if (vncInstalled()) {
                System.out.println("VNC Support is Available");
            }
            else {
                System.out.println("VNC Support is NOT Available");
            }

            // Argument and browser-check failures print their message to stdout, and any other
            // exception prints to stderr. In each of these cases ret stays false.
            try {
                // TEST
                ScriptTester.test(options);
                ret = true;
            }
            catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
            catch (BrowserCheckException e) {
                System.out.println(e.getMessage());
            }
            catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }
        else {
            displayUsage();
        }
        return ret;
    }

    /**
     * Builds a Selenium server on port 4445 that trusts all SSL certificates, replaces its stock
     * proxy and driver handlers with its own, wires in an HTTP client, and then blocks forever.
     */
    private boolean runAsProxy() throws Exception{

        WebmetricsProxyHandler proxyHandler = new WebmetricsProxyHandler();

        RemoteControlConfiguration config = new RemoteControlConfiguration();
        config.setPort(4445);
        config.setTrustAllSSLCertificates(true);
        config.setAvoidProxy(false);

        // The anonymous subclass makes the server build its proxy from the custom handler. That
        // handler is a captured local, so it must stay effectively final.
        SeleniumServer seleniumServer = new SeleniumServer(config) {
            @Override
            protected ProxyHandler makeProxyHandler(RemoteControlConfiguration configuration) {
                return proxyHandler;
            }
        };

        SeleniumDriverResourceHandler driverHandler = new SeleniumDriverResourceHandler(seleniumServer, new BrowserLauncherFactory(
                new DefaultDriverSessions()));

        Server jettyServer = seleniumServer.getServer();
        HttpContext root = jettyServer.getContext("/");

        // Every stock ProxyHandler is removed from the root context, so the custom handler added
        // below is the only proxy serving requests.
        for (HttpHandler handler : root.getHandlers()) {
            if (handler instanceof ProxyHandler) {
                root.removeHandler(handler);
            }
        }

        HttpContext ssCtx = jettyServer.getContext("/selenium-server/");

        // The server's own driver resource handler is swapped for the one built above with a fresh
        // BrowserLauncherFactory.
        for (HttpHandler handler : ssCtx.getHandlers()) {
            if (handler instanceof SeleniumDriverResourceHandler) {
                ssCtx.removeHandler(handler);
            }
        }
        ssCtx.addHandler(driverHandler);
        // The handler gets the Jetty server and its listener buffer adjustment before it joins the
        // root context and before the server starts.
        proxyHandler.setJettyServer(jettyServer);
        proxyHandler.adjustListenerBuffers();

        root.addHandler(proxyHandler);

        WebmetricsDns dns = new WebmetricsDns(new Cache());
        StreamManager streamManager = new StreamManager();
        // Off mode applies no bandwidth limit to the streams this client manages.
        streamManager.setBandwidthLimitMode(StreamManager.BandwidthLimitMode.Off);

        // The client that fetches on the proxy's behalf gets a fresh DNS cache and new, empty
        // contexts. The global context has a null reporter.
        WebmetricsHttpClient httpClient = new WebmetricsHttpClient(streamManager, null, new GlobalTestContext(null), new TestContext(), dns);
        httpClient.enableRequests();

        proxyHandler.setHttpClient(httpClient);

        // The client is always prepared for Chrome here, whatever -browser says.
        httpClient.prepareForBrowser("CHROME");

        // now start
        seleniumServer.start();

        // now prevent program from exiting until user does CTRL-C
        while (true) {
            // This loop keeps the main thread alive so the server keeps running. Only killing the
            // process (for example with Ctrl-C) ends it, and the method never returns normally.
            Thread.sleep(10 * 60 * 1000); // sleep 10 mins
        }
    }

    /**
     * Load HAR file, convert to Basic script.
     *
     * @param options
     * @throws IOException
     */
    private boolean convertHARtoScript(TestOptions options) throws IOException {
        // In conversion mode the positional path is the HAR input, and the -convert value is the
        // output file.
        System.out.println(String.format("Converting HAR file '%s' to Basic script...", options.filePath));

        File harFile = new File(options.filePath);
        if (!harFile.exists()) {
            throw new IllegalArgumentException("Unable to open file '" + options.filePath + "'!");
        }

        // The whole file is read into memory before parsing.
        String json = IOUtils.readFully(new FileInputStream(harFile));
        ObjectMapper om = new ObjectMapper();

        Har har = null;
        try {
            // JsonMappingException covers JSON that does not fit the Har model. Malformed JSON
            // raises Jackson's JsonParseException, an IOException, which process prints before
            // returning false.
            har = om.readValue(json, Har.class);
        }
        catch (JsonMappingException e) {
            System.out.println(String.format("Unable to read file as HAR: %s", e.getMessage()));
            return false;
        }

        // A file holding only the JSON literal null makes readValue return null, which falls
        // through to return false.
        if (har != null) {
            // convert HAR to basic script
            String script = HarToVU.convert(har);

            // save script to file
            FileWriter writer = new FileWriter(options.convertHarToScriptFile);
            System.out.println(String.format("Saving '%s'...", options.convertHarToScriptFile));
            // The writer is closed in finally even when the write fails. FileWriter replaces any
            // existing target file and uses the platform default charset.
            try {
                writer.write(script);
                return true;
            }
            finally {
                writer.close();
            }
        }

        return false;
    }

    /**
     * One argument that does not start with "-" is shorthand for a path with all defaults:
     * "validator test.js" sets only filePath. Anything else, such as "validator -browser FF
     * test.js", goes through the commons-cli parser.
     */
    protected boolean processArgs(String[] args) {
        boolean ret = true;
        if (args.length == 1 && !args[0].startsWith("-")) {
            // no options, only file path
            options.filePath = args[0];
        }
        else {
            try {
                // This local Options shadows the static options field, which is why the check
                // below names Main.options explicitly.
                Options options = prepareOptions();

                CommandLineParser parser = CLIUtil.createCommonParser();
                CommandLine cmdLine = parser.parse(options, args);

                ret = processCommandLine(cmdLine);
            }
            catch (ParseException pe) {
                // A parse error turns into false, so process shows the usage text.
                ret = false;
            }
        }

        // Without a file path, only proxy mode is valid. For example, "-browser FF" alone fails
        // here.
        if (Main.options.filePath == null && !Main.options.asProxy)
            ret = false;

        return ret;
    }

    /**
     * Copies parsed flags into the static options. It returns false when help was requested or no
     * positional path was given, unless proxy mode returns first.
     */
    protected boolean processCommandLine(CommandLine cmdLine) {
        boolean ret = true;

        if (cmdLine.hasOption("?")) {
            // A help request only forces a false result, and the remaining options are still read.
            if (CLIUtil.parseBooleanOption(cmdLine, "?", true)) {
                // only display help
                ret = false;
            }
        }

        // Proxy mode returns true before the path and other flags are read, so -asproxy together
        // with -? still gives true.
        options.asProxy = cmdLine.hasOption(PROXY_OPTION);
        if (options.asProxy) {
            return true;
        }

        // The first leftover argument is the path, and any further ones are ignored.
        if (cmdLine.getArgs().length != 0) {
            options.filePath = cmdLine.getArgs()[0];
        }
        else {
            ret = false;
        }

        // FF is the fallback, matching the TestOptions default.
        options.browser = cmdLine.getOptionValue(BROWSER_OPTION, "FF");
        // The flag keeps the browser open, so its presence turns terminateOnError off.
        options.terminateOnError = !cmdLine.hasOption(KEEP_BROWSER_ON_ERROR_OPTION);
        options.checkTimeout = cmdLine.hasOption(CHECK_TIMEOUTS_OPTION);
        options.verbose = cmdLine.hasOption(VERBOSE_OPTION);
        options.proxyVerbose = cmdLine.hasOption(PROXY_VERBOSE_OPTION);

        options.accountId = cmdLine.getOptionValue(ACCOUNT_ID_OPTION, null);

        // The argument of -convert is the output script path, not the HAR input.
        options.convertHarToScriptFile = cmdLine.getOptionValue(CONVERT_OPTION, null);

        return ret;
    }

    /**
     * Used both to parse and to print usage, so the help text always lists exactly the accepted
     * flags.
     */
    protected static Options prepareOptions() {
        Options options = new Options();

        // standard options
        options.addOption("?", false, "Help");

        options.addOption(BROWSER_OPTION, true, BROWSER_OPTION_DESCR);
        options.addOption(KEEP_BROWSER_ON_ERROR_OPTION, false, "Keep browser open if script encountered an error");
        options.addOption(CHECK_TIMEOUTS_OPTION, false, "Check timeouts during test");
        options.addOption(VERBOSE_OPTION, false, "Verbose logging");
        options.addOption(PROXY_VERBOSE_OPTION, false, "Show items being downloaded");
        options.addOption(ACCOUNT_ID_OPTION, true, "Your WPM account id.  Required for scripts using crypt API (utils.encrypt/decrypt).");
        options.addOption(CONVERT_OPTION, true, "Convert HAR input file to a Basic/Virtual User script, save to <arg>");
        options.addOption(PROXY_OPTION, false, "Run as standalone proxy");

        return options;
    }

    protected static void displayUsage() {
        HelpFormatter formatter = new HelpFormatter();
        Options options = prepareOptions();

        formatter.printHelp("validator script|har [options]", options);
    }

    /**
     * Checks only whether the class can be loaded by name. A ClassNotFoundException means no VNC
     * support.
     */
    protected boolean vncInstalled() {
        boolean ret = true;
        try {
            Class.forName("com.browsermob.vnc.SessionRecorder");
        }
        catch (ClassNotFoundException cnfe) {
            ret = false;
        }

        return ret;
    }
}
