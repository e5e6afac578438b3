/*
 * Static helpers for agent directory paths: a settable base directory that is returned with a
 * trailing separator, and a temp directory that defaults to java.io.tmpdir. They also create
 * randomly named directories under the temp directory and list a directory, returning null instead
 * of throwing.
 */
package biz.teldeno.webmetrics.agent.config;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

public class Directories
{
	private static final SecureRandom random = new SecureRandom();

	static String baseDir = "/mnt/";
	static String tmpDir = null;
	
	public static String getBaseDir()
	{
		// Either separator style counts, so "/data" becomes "/data" plus File.separator and
		// "/data/" is returned unchanged.
		if (baseDir.endsWith("\\") || baseDir.endsWith("/"))
		{   
			return baseDir;
		}
		else
		{
			return baseDir + File.separator;
		}
	}
	
	public static void setBaseDir(String dir)
	{
		baseDir = dir;
	}

	public static String getTmpDir()
	{
		if (tmpDir == null)
			return tmpDir = System.getProperty("java.io.tmpdir");
		return tmpDir;
	}
	public static void setTmpDir(String dir) {
		tmpDir = dir;		
	}


	public static File createTempDir(String prefix, String suffix) throws IOException
	{
		long n  = random.nextLong();
		// Math.abs(Long.MIN_VALUE) is still negative, so that one value maps to 0, which keeps a
		// minus sign out of the name.
		if (n == Long.MIN_VALUE) 
		{
			n = 0;			
		}
		else
		{
		    n = Math.abs(n);
		}		
		String name = prefix + Long.toString(n) + suffix;
        File f = new File(getTmpDir(), name);
        // mkdirs also returns false when the path already exists, so a name collision fails here
        // instead of reusing the directory.
        if (!f.mkdirs()) {
            if (System.getSecurityManager() != null)
                throw new IOException("Unable to create temporary directory");
            else
                throw new IOException("Unable to create temporary directory, "+f);
        }
        return f;
	}
	
	public static File[] listQuietly(File file)
	{
		try
		{
			return file.listFiles();
		}
		catch (Throwable t) // In case of permission denied etc.
		{
			return null;
		}
	}

}
