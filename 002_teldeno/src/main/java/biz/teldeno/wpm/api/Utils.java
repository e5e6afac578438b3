/*
 * Helpers for scripts to gzip text, take an MD5 digest, Base64-encode, create UUIDs and convert
 * XML to JSON.
 */
package biz.teldeno.wpm.api;

public interface Utils {

	Bytes gzip(Object text);

	String md5(Object text);
	Object md5(Object text, boolean base64Encode);
	String base64(Object text);
	String getUUID();
    String xmlToJson(String xmlString) throws RuntimeException;
}
