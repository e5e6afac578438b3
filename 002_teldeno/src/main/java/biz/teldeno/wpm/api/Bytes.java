/*
 * Byte content that can report its MD5 digest and its Base64 form.
 */
package biz.teldeno.wpm.api;

public interface Bytes {

    String md5();
    Object md5(boolean base64encode);

    String base64();
}
