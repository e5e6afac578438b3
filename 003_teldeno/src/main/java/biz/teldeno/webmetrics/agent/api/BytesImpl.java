/*
 * Holds an in-memory byte buffer and exposes it as a stream, a length, an MD5 digest, Base64, hex
 * and UTF-8 text. Every reader takes a fresh copy through toByteArray, so bytes written later
 * through getContent show up in the next call.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.md5.MD5;
import biz.teldeno.webmetrics.core.util.Base64;
import biz.teldeno.wpm.api.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BytesImpl implements Bytes, StreamableContent {
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public BytesImpl() {
	}
	
	public BytesImpl(byte[] bytes) throws IOException {
			baos.write(bytes);
	}
	
	public BytesImpl(byte[] bytes, int numBytes) {
			baos.write(bytes, 0, numBytes);
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return new ByteArrayInputStream(baos.toByteArray());
	}

	@Override
	public long length() {
		return baos.size();
	}

	/**
	 * Hands out the live buffer rather than a copy, so writing to it changes what every later call
	 * returns.
	 */
	public ByteArrayOutputStream getContent() {
		return baos;
	}
	
	@Override
	public String md5() {
		return (String) md5(false);
	}
	
	@Override
	public Object md5(boolean binary) {
		MD5 md5 = new MD5();
		md5.Update(baos.toByteArray());
		// The binary form wraps the digest from Final in a new BytesImpl; otherwise the hex text
		// from asHex is returned.
		if (binary) {
			try {
				return new BytesImpl(md5.Final());
			} catch (IOException e) {
				throw new RuntimeException("Unable to write byte array in to Bytes object", e);
			}
		} else {
			return md5.asHex();
		}
	}

	@Override
	public String base64() {
		return Base64.byteArrayToBase64(baos.toByteArray());
	}
	
	/**
	 * Returns contents as UTF-8 string
	 */
	@Override
	public String toString() {
		try {
			return new String(baos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Could not read contents to string", e);
		}
	}
	
	@Override
	public String toHex() {
	 	StringBuilder str =  new StringBuilder(); 
    // Each byte becomes two lowercase hex digits; Formatter adds 256 to a negative byte, so -1
    // gives ff.
    for (byte b:getByteArray())  {
      str.append(String.format("%02x", b));
    }
		
		return str.toString();
	}

	@Override
	public long getLength() {
		return baos.size();
	}

	public byte[] getByteArray() {
		return baos.toByteArray();
	}

	@Override
	public byte[] toByteArray() {
		return getByteArray();
	}
	
	/**
	 * Passes the raw contents, not a digest, to MD5.asHex.
	 */
	public String toHexString() {
		return MD5.asHex(baos.toByteArray());
	}
}
