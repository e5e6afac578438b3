/*
 * Helpers for Apache Commons CLI: read typed option values from a parsed CommandLine, falling back
 * to a default, and create the POSIX-style parser. The constants hold the short option names and
 * descriptions for help and debug.
 */
package biz.teldeno.webmetrics.core.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.PosixParser;

public class CLIUtil {

    public static final String HELP_OPTION_CHAR = "?";
    public static final String HELP_OPTION_DESC_STR = "Help";
    public static final String DEBUG_OPTION_CHAR = "d";
    public static final String DEBUG_OPTION_DESC_STR = "Debug";


    private CLIUtil () {
    }


    public static boolean parseBooleanOption(CommandLine cmdLine, String option) {
        return parseBooleanOption(cmdLine, option, false);
    }


    /**
     * The default is kept when the option is absent or its value is missing or empty; any other
     * text gives true only for "true" in any letter case, so "yes" yields false rather than the
     * default.
     */
    public static boolean parseBooleanOption(CommandLine cmdLine, String option, boolean defaultValue) {
        boolean ret = defaultValue;

        assert cmdLine != null;
        assert option != null;

        if(cmdLine.hasOption(option)) {
            String value = cmdLine.getOptionValue(option);
            if((value != null) && (value.length() > 0)) {
                ret = Boolean.parseBoolean(value);
            }
        }
        return ret;
    }


    public static int parseIntOption(CommandLine cmdLine, String option) {
        return parseIntOption(cmdLine, option, 0);
    }


    /**
     * Integer.parseInt throws NumberFormatException on non-numeric text such as "5x" instead of
     * falling back to the default.
     */
    public static int parseIntOption(CommandLine cmdLine, String option, int defaultValue) {
        int ret = defaultValue;

        assert cmdLine != null;
        assert option != null;

        if(cmdLine.hasOption(option)) {
            String value = cmdLine.getOptionValue(option);
            if((value != null) && (value.length() > 0)) {
                ret = Integer.parseInt(value);
            }
        }
        return ret;
    }


    /**
     * The narrowing cast keeps only the low 16 bits, so a value of 70000 comes back as 4464.
     */
    public static short parseShortOption(CommandLine cmdLine, String option) {
        return (short) parseIntOption(cmdLine, option, 0);
    }


    public static long parseLongOption(CommandLine cmdLine, String option) {
        return parseLongOption(cmdLine, option, 0);
    }


    public static long parseLongOption(CommandLine cmdLine, String option, long defaultValue) {
        long ret = defaultValue;

        assert cmdLine != null;
        assert option != null;

        if(cmdLine.hasOption(option)) {
            String value = cmdLine.getOptionValue(option);
            if((value != null) && (value.length() > 0)) {
                ret = Long.parseLong(value);
            }
        }
        return ret;
    }


    public static CommandLineParser createCommonParser()
    {
        return new PosixParser();
    }


}
