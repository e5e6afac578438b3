/*
 * Wraps one Apache HttpClient request and response for script checks, holding the raw body bytes
 * and turning them into text only when first needed. The first call to getBody or
 * isContentMatched, and so to the check and search helpers built on them, runs
 * maybeDecompressBody, which may unwrap gzip or deflate per Content-Encoding, decodes with
 * charSet, caches the text and sets the verification match flag. Header and status accessors read
 * straight from the wrapped response. The helpers report a failed check by throwing
 * RuntimeException.
 */
package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.wpm.api.HttpHeader;
import biz.teldeno.wpm.api.TransactionStepObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.entity.DeflateInputStream;
import org.apache.http.client.methods.HttpRequestBase;

public class WebmetricsHttpResponse implements biz.teldeno.wpm.api.HttpResponse {

	private HttpRequestBase method;
	private org.apache.http.HttpResponse response;
	private TransactionStepObject info;
	/**
	 * Stays false unless both verificationText and the decoded text exist, since
	 * maybeDecompressBody is its only writer.
	 */
	private boolean contentMatched;
	private String verificationText;
	private String errorMessage;
	private String bodyText;
	private boolean decompress;
	/**
	 * Nulled once decoding succeeds, so later maybeDecompressBody calls return at once and reuse
	 * bodyText.
	 */
	private byte[] body;
	private String contentType;
	private String charSet;

	public WebmetricsHttpResponse(HttpRequestBase method, org.apache.http.HttpResponse response,
			TransactionStepObject info, String verificationText, String errorMessage, boolean decompress, byte[] body,
			String contentType, String charSet) {
		super();
		this.method = method;
		this.response = response;
		this.info = info;
		this.verificationText = verificationText;
		this.errorMessage = errorMessage;
		this.decompress = decompress;
		this.body = body;
		this.contentType = contentType;
		this.charSet = charSet;
	}

	public boolean isContentMatched() {
		maybeDecompressBody();
		return contentMatched;
	}

	public TransactionStepObject getInfo() {
		return info;
	}

	/**
	 * Shared lazy step behind getBody and isContentMatched; after one successful read it does
	 * nothing more.
	 */
	private void maybeDecompressBody() {
		if (body == null) {
			return;
		}
		InputStream is = new ByteArrayInputStream(body);
		// Content-Encoding is inspected only when the decompress flag is false; when it is true
		// the bytes are read as they are.
		if (!decompress) {
			try {
				Header contentEncodingHeader = response.getFirstHeader("Content-Encoding");
				if (contentEncodingHeader != null) {
					// Lowercased so a header of "GZIP" or "Deflate" still selects the matching
					// stream.
					String encoding = contentEncodingHeader.getValue().toLowerCase();
					if ("identity".equals(encoding)) {
						// don't attempt to decompress "identity" content
					} else {
						if ("gzip".equals(encoding) || "deflate".equals(encoding)) {
							if ("gzip".equals(encoding)) {
								is = new GZIPInputStream(is);
							} else {
								is = new DeflateInputStream(is);
							}
						} else {
							// server is using some other compression scheme, so
							// we are unprepared.
							// leave the original input stream and fall-through
						}
					}
				}
			} catch (Exception e) {
				// Swallow any issues with decompressing the content
			}
		}
		// If a decoder constructor throws, for example GZIPInputStream on bytes without a gzip
		// header, the catch leaves is on the raw bytes, so they are read undecoded.
		try {
			bodyText = IOUtils.toString(is, charSet);
			// If toString throws, body and bodyText keep their earlier values and the next call
			// reads the raw bytes again.
			body = null;
		} catch (IOException e) {
			// body is kept so a later call can retry reading it
		}
		// With null verificationText the flag stays false, so checkContentMatched then throws.
		if (verificationText != null && bodyText != null) {
			contentMatched = bodyText.contains(verificationText);
		}
		// The stream is closed even after a failed read; a retry builds a new stream from body.
		IOUtils.closeQuietly(is);
	}

	@Override
	public String getBody() {
		maybeDecompressBody();
		return bodyText;
	}

	public String getContentType() {
		return contentType;
	}

	public String getCharSet() {
		return charSet;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getHeader(String name) {
		if (response == null) {
			return null;
		}
		Header header = response.getFirstHeader(name);
		if (header == null) {
			return null;
		}
		return header.getValue();
	}

	/**
	 * Null only when response or its header array is null; otherwise each value is copied in the
	 * order given.
	 */
	public String[] getHeaders(String name) {
		if (response == null) {
			return null;
		}
		Header[] headers = response.getHeaders(name);
		if (headers == null) {
			return null;
		}
		ArrayList<String> values = new ArrayList<String>();
		for (Header header : headers) {
			values.add(header.getValue());
		}
		return values.toArray(new String[values.size()]);
	}

	public HttpHeader[] getAllHeaders() {
		if (response == null) {
			return null;
		}
		Header[] headers = response.getAllHeaders();
		if (headers == null) {
			return null;
		}
		ArrayList<HttpHeader> values = new ArrayList<HttpHeader>();
		for (Header header : headers) {
			// Copies each name and value into the API's own header type rather than exposing
			// HttpClient headers.
			values.add(new WebmetricsHttpHeader(header.getName(), header.getValue()));
		}
		return values.toArray(new HttpHeader[values.size()]);
	}

	public String getUrl() {
		return method.getURI().toString();
	}

	@Override
	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	public String getStatusText() {
		return response.getStatusLine().getReasonPhrase();
	}

	public org.apache.http.HttpResponse getRawResponse() {
		return response;
	}

	/**
	 * With verification "OK" and info "step 2" the message ends "Expected 'OK'. step 2"; null info
	 * adds nothing.
	 */
	public void checkContentMatched(String info) {
		if (!isContentMatched())
			throw new RuntimeException("Content match failure. Expected '" + verificationText + "'."
					+ ((info != null) ? (" " + info) : ""));
	}

	/**
	 * A null body counts as not found and throws, while errorString below passes on a null body.
	 */
	public void searchString(String text) {
		if (getBody() != null && getBody().contains(text)) {
			return;
		} else {
			throw new RuntimeException(String.format("Unable to find text '%s'", text));
		}
	}

	public void errorString(String text) {
		if (getBody() != null && getBody().contains(text)) {
			throw new RuntimeException(String.format("Found error text '%s'", text));
		}
	}

	/**
	 * The pattern is compiled first, so an invalid regex throws PatternSyntaxException even for a
	 * null body; find() accepts a match anywhere in the text.
	 */
	public void searchStringRegex(String regex) {
		Pattern p = Pattern.compile(regex);
		if (getBody() != null && p.matcher(getBody()).find()) {
			return;
		} else {
			throw new RuntimeException(String.format("Unable to find text matching regex '%s'", regex));
		}
	}

	public void errorStringRegex(String regex) {
		Pattern p = Pattern.compile(regex);
		if (getBody() != null && p.matcher(getBody()).find()) {
			throw new RuntimeException(String.format("Found error text matching regex '%s'", regex));
		}

	}
}
