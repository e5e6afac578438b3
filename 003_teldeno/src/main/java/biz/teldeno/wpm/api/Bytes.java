/*
 * Raw byte content that can be reported as an MD5 digest, Base64 or hex text, a byte array, or its
 * length.
 */
package biz.teldeno.wpm.api;

/**
 * This holds raw bytes.
 */
public interface Bytes {

    public String  md5();
    
    public Object  md5(boolean raw);
    
    public String  base64();
    
    @Override
    String         toString();
 
    public String  toHex();
    
    public byte [] toByteArray();

    long getLength();
}
