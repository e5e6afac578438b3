package biz.teldeno.webmetrics.core.util;

/**
 * The operating system this JVM runs on.
 */
public class Os
{
    /**
     * Read and lowercased once at class load. A missing property leaves all three flags false.
     */
    private static final String NAME = System.getProperty("os.name", "").toLowerCase();

    public static final boolean isWin = NAME.startsWith("windows");

    public static final boolean isOSX = NAME.startsWith("mac");

    public static final boolean isLinux = NAME.startsWith("linux");
}
