package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.md5.MD5;
import biz.teldeno.webmetrics.core.util.Base64;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.wpm.api.Bytes;
import biz.teldeno.wpm.api.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.ant.filters.StringInputStream;
import org.json.XML;

public class WebmetricsUtils implements	Utils{
	
	private static final WebmetricsUtils INSTANCE = new WebmetricsUtils();
	
	public static WebmetricsUtils getInstance() {
		return INSTANCE;
	}
	
	private WebmetricsUtils() {
		
	}
	
/**
 * Gzips the given content
 * @param content The content to gzip, either a {@link StreamableContent} or any object whose string form is used
 * @return A {@link Bytes} object containing a byte stream to gzipped content
 */
	@Override
	public Bytes gzip(Object content) {
		
		// The returned BytesImpl is the one whose content stream receives the compressed output,
		// so callers read the gzip data through it.
		BytesImpl zip = new BytesImpl();
		
		try {
			GZIPOutputStream os = new GZIPOutputStream(zip.getContent());
			InputStream inputStream;
			if (content instanceof StreamableContent) {
				StreamableContent src = (StreamableContent)content;
				inputStream = src.getInputStream();
			} else {
			   // Non-streamable content is gzipped as the UTF-8 bytes of its string form; a null
			   // content throws NullPointerException here.
			   inputStream = new StringInputStream(content.toString(), "UTF-8");
			}
			IOUtils.copy(inputStream, os);
		} catch(IOException e) {
			// Checked I/O failures surface as unchecked exceptions so the Utils interface needs no
			// throws clause.
			throw new RuntimeException("Could not gzip content", e);
		}
		
		return zip;
	}
	

	/* (non-Javadoc)
	 * @see biz.teldeno.wpm.api.Utils#md5(java.lang.Object)
	 */
	@Override
	public String md5(Object content){
		return (String)md5(content, false);
	}

	/* (non-Javadoc)
	 * @see biz.teldeno.wpm.api.Utils#md5(java.lang.Object, boolean)
	 */
	@Override
	public Object md5(Object content, boolean binary){
		// StreamableContent computes its own digest, so it is never turned into a string first.
		if (content instanceof StreamableContent) {  //lets shortcut this a little
			StreamableContent src = (StreamableContent)content;
			return src.md5(binary);
		}
		MD5 m = new MD5();
		try {
			// The digest covers the UTF-8 bytes of the string form, so equal strings hash equally
			// whatever the platform charset.
			m.Update(content.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Critical Error: UTF-8 reported as unsupported encoding, cannot proceed", e);
		} //wouldn't expect this exception to ever be thrown
		// binary selects a Bytes holding the raw digest; otherwise the hex string is returned,
		// which the one-argument md5 relies on when it casts to String.
		if (binary) {
			try {
				return new BytesImpl(m.Final());
			} catch (IOException e) {
				throw new RuntimeException("Unable to write byte array in to Bytes object", e);
			}
		} else {
			return m.asHex();
		}
	}
	
	/* (non-Javadoc)
	 * @see biz.teldeno.wpm.api.Utils#base64(java.lang.Object)
	 */
	@Override
	public String base64(Object content) {
		if (content instanceof StreamableContent) { //lets shortcut a little again
			return ((StreamableContent)content).base64();
		} else if (content instanceof byte[]) {
			return Base64.byteArrayToBase64((byte[])content);
		} else {
			// Unlike md5 and gzip, this uses the platform default charset, so non-ASCII text may
			// encode differently between machines.
			return Base64.byteArrayToBase64(content.toString().getBytes());
		}
	}
	
	/* (non-Javadoc)
	 * @see biz.teldeno.wpm.api.Utils#xmlToJson(java.lang.String)
	 */
	@Override
	public String xmlToJson(String xml) throws RuntimeException {
		String str = null;
		
		try {
			str = XML.toJSONObject(xml).toString();

			assert str != null;
		}
	    catch (Throwable t) {
	    	// Any failure, including errors from the JSON library, is reported with this one
	    	// message; the cause is not attached.
	    	throw new RuntimeException("Could not convert XML to JSON");
	    }
		
		return str;
	}

	/**
	 * @see biz.teldeno.wpm.api.Utils#getUUID()
	 */
	@Override
	public String getUUID() {
		return UUID.randomUUID().toString();
	}	
}
