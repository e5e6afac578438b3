/*
 * Deletes browser and Flash Player cache directories and kills helper processes, with paths chosen
 * per operating system. On Windows the paths come from environment variables that the static
 * initializer reads once, when the class loads. Loading fails on an operating system that is
 * neither Windows, OS X nor Linux. firefoxCleanup, chromeCleanup and ieCleanup combine the Flash,
 * process and IE cache steps for each browser.
 */
package biz.teldeno.webmetrics.agent;

import biz.teldeno.webmetrics.core.util.Os;

import java.io.IOException;

import org.apache.tools.ant.taskdefs.Execute;

public class SystemCleanup {
    private static String envALLUSERSPROFILE = null;
    private static String envAPPDATA = null;
    private static String envAPPDATALOCAL = null;
    private static String envProgramData = null;
    private static String envProgramFiles = null;
    private static String envPUBLIC = null;
    private static String envSystemRoot = null;
    private static String envUSERPROFILE = null;
    private static String envTEMP = null;


    /**
     * Set to true when LOCALAPPDATA is defined. It selects the AppData-based IE cache layout in
     * place of the older USERPROFILE "Local Settings" paths.
     */
    private static boolean bIsWin2008 = false;


    static {
        if (Os.isWin) {
            envALLUSERSPROFILE = getEnvOrNull("ALLUSERSPROFILE");
            envAPPDATA = getEnvOrNull("APPDATA");
            envAPPDATALOCAL = getEnvOrNull("LOCALAPPDATA");
            envProgramData = getEnvOrNull("ProgramData");
            envProgramFiles = getEnvOrNull("ProgramFiles");
            envPUBLIC = getEnvOrNull("PUBLIC");
            envSystemRoot = getEnvOrNull("SystemRoot");
            envUSERPROFILE = getEnvOrNull("USERPROFILE");
            envTEMP = getEnvOrNull("TEMP");
            bIsWin2008 = (envAPPDATALOCAL != null);
        }
        else if (Os.isOSX || Os.isLinux) {
            // not required
        }
        else {
            // Thrown from a static initializer, this surfaces to the first user of the class as an
            // ExceptionInInitializerError.
            throw new IllegalStateException("Cannot determine operating system");
        }
    }

    /**
     * Returns the variable with one trailing backslash removed, for example "C:\Temp\" becomes
     * "C:\Temp", so callers can append "\\name" without doubling the separator. It returns null
     * when the variable is unset or reading it throws.
     */
    private static String getEnvOrNull(String param) {
        String s = null;
        try {
            s = System.getenv(param);
            if (s != null) {
                // The length check avoids calling charAt(-1) on an empty value, which is returned
                // unchanged.
                int l = s.length();
                if (l > 0) {
                    char ch = s.charAt(l -1);
                    if (ch == '\\') {
                        s = s.substring(0, l -1);
                    }
                }

            }
        } catch (Exception ex) {
            int aaa = 1;
        }
        return s;
    }

    public static boolean clearIECacheFiles() {
        if (Os.isLinux || Os.isOSX) // not a Windows env
        {
            return false;
        }

        String dirTempFiles = envUSERPROFILE + "\\Local Settings\\Temporary Internet Files";
        String dirHistory = envUSERPROFILE + "\\Local Settings\\History";
        String dirCookies = envUSERPROFILE + "\\Cookies";

        // Replaces all three directories with their AppData-based equivalents.
        if (bIsWin2008) {
            dirTempFiles = envAPPDATALOCAL + "\\Microsoft\\Windows\\Temporary Internet Files";
            dirHistory = envAPPDATALOCAL + "\\Microsoft\\Windows\\History";
            dirCookies = envAPPDATA + "\\Microsoft\\Windows\\Cookies";
        }

        // The delete results are ignored, so on Windows this returns true even when a deletion
        // fails.
        FileDeleteUtils.DeleteDirContentRecursively(dirTempFiles);
        FileDeleteUtils.DeleteDirContentRecursively(dirHistory);
        FileDeleteUtils.DeleteDirContentRecursively(dirCookies);
        return true;
    }

    public static boolean clearAdobeFlashCacheFiles() {
        if (Os.isWin) { // WIN Env

            String dirAssetCache = envAPPDATA + "\\Adobe\\Flash Player\\AssetCache";
            String dirSharedObjects = envAPPDATA + "\\Macromedia\\Flash Player\\#SharedObjects";
            String dirMacromediaCom = envAPPDATA + "\\Macromedia\\Flash Player\\macromedia.com";
            String licenseDir = envAPPDATA + "\\Adobe\\Flash Player\\APSPrivateData2";

            // All seven deletions run because each result is stored before combining. Windows
            // reports true only if every one succeeded.
            boolean b1 = FileDeleteUtils.DeleteDirContentRecursively(dirAssetCache);
            boolean b2 = FileDeleteUtils.DeleteDirContentRecursively(dirSharedObjects);
            boolean b3 = FileDeleteUtils.DeleteDirContentRecursively(dirMacromediaCom);
            boolean b4 = FileDeleteUtils.DeleteDirContentRecursively(licenseDir);

            // Deletes files in TEMP whose names match the wildcard patterns, after converting each
            // pattern to a regular expression.
            boolean b5 = FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("plugtmp"));
            boolean b6 = FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("fap*.tmp"));
            boolean b7 = FileDeleteUtils.DeleteContentMatchPattern(envTEMP, FileDeleteUtils.WildcardToRegex("fla*.tmp"));
            return b1 && b2 && b3 && b4 && b5 && b6 && b7;
        } // it's WIN
        else if (Os.isOSX)
        {
            String home = System.getProperty("user.home");
            // non-short-circuit or, so every directory is cleared
            return FileDeleteUtils.DeleteDirContentRecursively(home +"/Library/Caches/Adobe/Flash Player/APSPrivateData2") |
                    FileDeleteUtils.DeleteDirContentRecursively(home +"/Library/Caches/Adobe/Flash Player/AssetCache") |
                    FileDeleteUtils.DeleteDirContentRecursively(home +"/Library/Preferences/Macromedia/Flash Player/#SharedObjects") |
                    FileDeleteUtils.DeleteDirContentRecursively(home +"/Library/Preferences/Macromedia/Flash Player/macromedia.com");
        }
        else if (Os.isLinux) // it's Linux
        {
            String home = System.getProperty("user.home");
            // As on OS X, the bitwise OR runs every deletion. The result is true if any one
            // succeeded, unlike the Windows branch, which needs all of them.
            return FileDeleteUtils.DeleteDirContentRecursively(home +"/.adobe/Flash_Player/APSPrivateData2") |
                    FileDeleteUtils.DeleteDirContentRecursively(home +"/.adobe/Flash_Player/AssetCache") |
                    FileDeleteUtils.DeleteDirContentRecursively(home +"/.macromedia/Flash_Player/macromedia.com") |
                    FileDeleteUtils.DeleteDirContentRecursively(home +"/.macromedia/Flash_Player/#SharedObjects");
        }
        else
        {
            // Reached on an operating system with no known Flash paths.
            return false;
        }
    }

    /**
     * Kills plugin-container on Windows and evince elsewhere, then clears Flash data. The Flash
     * return value is ignored.
     */
    public static void firefoxCleanup() {
        if (Os.isWin) { // WIN env
            killProcess("plugin-container");
        }
        else { // Linux or OSX env
            killProcess("evince");
        }

        clearAdobeFlashCacheFiles();
    }

    public static void chromeCleanup() {
        clearAdobeFlashCacheFiles();
    }

    /**
     * Kills by image name: taskkill forces termination and needs the ".exe" added, while killall
     * takes the bare name. An IOException is swallowed, and the command's exit status is not
     * checked, so a missing process goes unreported.
     */
    public static void killProcess(final String exe) {
        try {
            Execute killer = new Execute();
            if (Os.isWin) { // Windows
                killer.setCommandline(new String[]{"taskkill", "/F", "/IM", exe + ".exe"});
            } else {
                killer.setCommandline(new String[]{"/usr/bin/killall",  exe });
            }
            killer.execute();

        } catch (IOException e) {

        }
    }

    /**
     * Clears Flash data before the IE caches, and ignores both results.
     */
    public static void ieCleanup() {
        clearAdobeFlashCacheFiles();
        clearIECacheFiles();
    }
}
