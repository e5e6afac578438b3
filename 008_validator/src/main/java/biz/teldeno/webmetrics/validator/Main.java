/*
 * Command-line entry point for the validator. main() reads an optional version string from a
 * version.txt resource, prints the banner to stderr, then hands the arguments to process().
 * process() fills the file, browser, firebug and terminateOnError fields through processArgs() and
 * processCommandLine(), then passes them to ScriptTester.test(); if argument handling fails it
 * prints usage instead. prepareOptions() builds the option set used both for parsing and for the
 * help text, so the two always list the same options.
 */
package biz.teldeno.webmetrics.validator;

import biz.teldeno.webmetrics.core.util.CLIUtil;
import biz.teldeno.webmetrics.core.util.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 *
 * The main class that is called via the jar
 *
 */
public class Main
{
    /**
     * Path of the script to run; stays null until an argument supplies it, and processArgs()
     * treats null as failure.
     */
    private String file;
    private String browser = "FF";
    private boolean firebug = false;
    /**
     * Handed to the executor unchanged; the keepbrowseronerror option sets it to the inverse of
     * its parsed value.
     */
    private boolean terminateOnError = true;

    private static final String DECLARATION = "Example Web Performance Script Validator";
    private static final String COPYRIGHT = "Copyright (c) Example Corp - All Rights Reserved.";
    private static String VERSION = "1.0";

    protected static final String FIREBUG_OPTION_STR = "firebug";
    protected static final String KEEPBROWSERONERROR_OPTION_STR = "keepbrowseronerror";
    protected static final String BROWSER_OPTION_STR = "browser";
    protected static final String BROWSER_OPTION_DESCR_STR = "Specify browser to use (e.g. FF)";

    private static final boolean FIREBUG_ENABLED = true;

    public static void main(String[] args) throws Exception
    {
        URL versionUrl = Main.class.getResource("/version.txt");
        if (null != versionUrl)
        {
            try
            {
                File props = URLUtils.toFile(versionUrl);
                FileReader fr = new FileReader(props);
                BufferedReader input = new BufferedReader(fr);
                String line = null;
                String version = null;
                // Each line starting with version= overwrites the previous match, so the last one
                // wins; for the line version=2.3 the text after the first '=' gives 2.3.
                while ((line = input.readLine()) != null)
                {
                    if (line.startsWith("version="))
                    {
                        version = line.substring(line.indexOf('=') + 1);
                    }
                }

                if (null != version)
                {
                    VERSION = version;
                }
            }
            catch (Exception e)
            {
                // A read failure is only reported; startup continues with the default version.
                System.err.println("main() EXCEPTION: " + e.getMessage());
                e.printStackTrace();
            }
        }

        System.err.println(Main.DECLARATION + " " + Main.VERSION);
        System.err.println(Main.COPYRIGHT);
        
        Main main = new Main();
        main.process(args);
    }


    /**
     * Returns false when the arguments are invalid or test() throws, for example the
     * IllegalArgumentException for a missing script; a run that ends normally leaves through
     * System.exit inside test().
     */
    public boolean process(String[] args)
    {
        boolean ret = false;

        if (this.processArgs(args))
        {
            System.out.println("");
            if (this.vncInstalled())
            {
                System.out.println("VNC Support is Available");
            }
            else
            {
                System.out.println("VNC Support is NOT Available");
            }
            try
            {
                ScriptTester.test(this.file, this.browser, this.firebug, this.terminateOnError);
                ret = true;
            }
            catch (Exception e)
            {
                System.err.println("process() EXCEPTION: " + e.getMessage());
                e.printStackTrace();
            }
        }
        else
        {
            Main.displayUsage();
        }
        return ret;
    }


    /**
     * A single argument not starting with '-' is taken as the script path without option parsing;
     * anything else goes through the commons-cli parser, and an unparsable command line returns
     * false.
     */
    protected boolean processArgs(String[] args)
    {
        boolean ret = true;

        if (args.length == 1 && !args[0].startsWith("-"))
        {
            this.file = args[0];
        }
        else
        {
            try
            {
                Options options = Main.prepareOptions();

                CommandLineParser parser = CLIUtil.createCommonParser();
                CommandLine cmdLine = parser.parse(options, args);

                ret = this.processCommandLine(cmdLine);
            }
            catch (ParseException pe)
            {
                ret = false;
            }
        }

        // Applies to both routes: no script path means failure, so usage is shown.
        if (this.file == null)
        {
            ret = false;
        }

        return ret;
    }


    /**
     * Returns false when help was requested or no positional argument remains, but still applies
     * the other options in those cases; only the first positional argument is used.
     */
    @SuppressWarnings("static-access")
    protected boolean processCommandLine(CommandLine cmdLine)
    {
        boolean ret = true;

        // help
        if (cmdLine.hasOption("?")
                && CLIUtil.parseBooleanOption(cmdLine, "?", true))
        {
            ret = false;
        }

        // script file
        if (cmdLine.getArgs().length != 0)
        {
            this.file = cmdLine.getArgs()[0];
        }
        else
        {
            ret = false;
        }

        // browser
        if (cmdLine.hasOption(BROWSER_OPTION_STR))
        {
            this.browser = cmdLine.getOptionValue(BROWSER_OPTION_STR);
        }

        // firebug
        if (cmdLine.hasOption(FIREBUG_OPTION_STR))
        {
            this.firebug = CLIUtil.parseBooleanOption(cmdLine, FIREBUG_OPTION_STR, true);
        }

        // keepbrowseronerror
        if (cmdLine.hasOption(KEEPBROWSERONERROR_OPTION_STR))
        {
            // Inverted because the option asks to keep the browser open, while the field asks to
            // close it on error.
            this.terminateOnError = !CLIUtil.parseBooleanOption(cmdLine, KEEPBROWSERONERROR_OPTION_STR, true);
        }

        return ret;
    }


    /**
     * Builds a fresh Options set on every call; displayUsage() relies on this to print exactly the
     * options parsing accepts.
     */
    @SuppressWarnings("static-access")
    protected static Options prepareOptions()
    {
        Options options = new Options();

        options.addOption("?", false, "Help");
        options.addOption(Main.BROWSER_OPTION_STR, true, Main.BROWSER_OPTION_DESCR_STR);
        options.addOption(Main.KEEPBROWSERONERROR_OPTION_STR, false, "Keep browser open if script encountered an error");
        if (Main.FIREBUG_ENABLED)
        {
            options.addOption(Main.FIREBUG_OPTION_STR, false, "Launch with Firebug");
        }

        return options;
    }


    protected static void displayUsage()
    {
        HelpFormatter formatter = new HelpFormatter();
        Options options = Main.prepareOptions();
        formatter.printHelp("validator script [options]", options);
    }


    /**
     * Probes for the recorder class by name on the classpath; a ClassNotFoundException means
     * support is absent, which only changes the printed message.
     */
    protected boolean vncInstalled()
    {
        boolean ret = true;
        try
        {
            Class.forName("com.browsermob.vnc.SessionRecorder");
        }
        catch (ClassNotFoundException cnfe)
        {
            ret = false;
        }
        return ret;
    }
}
