/*
 * Scans test script text without running it. parseFileNames collects the file names a script
 * refers to through the listed calls and client certificate setup. isFullType reports whether the
 * script contains one of several listed open calls. Both work on raw text, using regular
 * expressions or substring checks.
 */
package biz.teldeno.webmetrics.core.script;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TestScriptParser
{
    /**
     * Captures one quoted argument made of letters, digits, spaces, underscores, dots and hyphens;
     * calls that pass variables or other characters are not picked up.
     */
    private static final Pattern FILE_USAGE_PATTERN = Pattern.compile("(?:getCSV|getFile|datafile|filePath|include|require)\\(\\s*['\"]([ A-Za-z_0-9.-]+)['\"]\\s*\\)");
	/**
	 * Matches useClientCertificates with three quoted arguments; only the second is recorded as a
	 * file name.
	 */
	private static final Pattern CLIENT_CERT_PATTERN = Pattern.compile("\\.useClientCertificates\\(\\s*['\"]([ A-Za-z_0-9.-]+)['\"]\\s*,\\s*['\"]([ A-Za-z_0-9.-]+)['\"]\\s*,\\s*['\"]([ A-Za-z_0-9.-]+)['\"]\\s*\\)");
    
    public static Set<String> parseFileNames(String scriptBody)
    {
        Set<String> fileNames = new HashSet<String>();

        // Blank or null input returns an empty set, and the HashSet drops duplicate names.
        if (!StringUtils.isBlank(scriptBody))
        {
            String[] scriptLines = scriptBody.split("[\r\n]+");
            int ilen = scriptLines.length;
            for (int i = 0; i < ilen; i++)
            {
                // Everything after // is dropped, including a // that occurs inside a string on
                // that line.
                int lineCommentPos = scriptLines[i].indexOf("//");
                if (lineCommentPos != -1)
                    scriptLines[i] = scriptLines[i].substring(0, lineCommentPos);

                Matcher fileUsageMatcher = TestScriptParser.FILE_USAGE_PATTERN.matcher(scriptLines[i]);
                while (fileUsageMatcher.find())
                {
                    // include('lib') adds lib.js, require('util.js') adds util.js,
                    // require('moment') adds nothing, and getCSV('data.csv') adds data.csv as
                    // written.
                    if (fileUsageMatcher.group(0).startsWith("include"))
                    {
                        fileNames.add(fileUsageMatcher.group(1) + ".js");
                    }
                    else if (fileUsageMatcher.group(0).startsWith("require"))
                    {
                        if (fileUsageMatcher.group(1).toLowerCase().endsWith(".js"))
                        {
                            String filename = fileUsageMatcher.group(1);
                            fileNames.add(filename);
                        }
                    }
                    else
                        fileNames.add(fileUsageMatcher.group(1));
                }

				Matcher clientCertMatcher = TestScriptParser.CLIENT_CERT_PATTERN.matcher(scriptLines[i]);
				while (clientCertMatcher.find())
				{
					fileNames.add(clientCertMatcher.group(2));
				}
            }
        }

        return fileNames;
    }

    public static boolean isFullType(String script)
    {
        // Plain substring test, so a matching call inside a comment or a string also counts.
        return script.contains("openBrowser(") || script.contains("browserMob.openBrowserWebDriver(") ||
                script.contains("ff.open(") || script.contains("chrome.open(") ||
                script.contains("ie.open(")
                || script.contains("mobile.open(")
                ;
    }
}
