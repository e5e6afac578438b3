package biz.teldeno.webmetrics.agent.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Looks at the first byte a client sends on a tunnelled connection to tell plain HTTP from a TLS
 * handshake; the byte is read again by whoever reads the stream next (the HTTP parser or the
 * SSL socket).
 */
public class CheckPlainTextInputStream extends PushbackInputStream {

	/** The first byte of a TLS (or SSL 3) record carrying a handshake. */
	private static final int TLS_HANDSHAKE = 0x16;
	/** SSL 2 client hellos start with a length byte that has its high bit set. */
	private static final int SSL2_HEADER_BIT = 0x80;

	public CheckPlainTextInputStream(InputStream in) {
		// One byte of pushback is all checkPlainText needs.
		super(in, 1);
	}

	/**
	 * @return true unless the client starts with a TLS/SSL handshake
	 */
	public boolean checkPlainText() throws IOException {
		int first = read();
		if (first == -1) {
			// A client that sends nothing is taken for plain text.
			return true;
		}
		// Pushed back before returning, so the next reader still gets the whole stream.
		unread(first);
		// Example: the 'G' (0x47) of a GET is plain; 0x16 and any byte of 0x80 or more are not.
		return first != TLS_HANDSHAKE && (first & SSL2_HEADER_BIT) == 0;
	}
}
