/*
 * Content view shared by BytesImpl and DataFileImpl: input stream, byte length, MD5 as text or
 * binary, and Base64.
 */
package biz.teldeno.webmetrics.agent.api;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface StreamableContent {
	public InputStream getInputStream() throws FileNotFoundException;
    public long length();
    public String md5();
	public Object md5(boolean binary);
	public String base64();
}
