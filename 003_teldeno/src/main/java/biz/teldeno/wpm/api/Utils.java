package biz.teldeno.wpm.api;

import java.util.Date;

import org.mozilla.javascript.NativeObject;

/**
 * Helpers for scripts to encode, hash, encrypt, and work with URLs and dates.
 */
public interface Utils {

    /**
     * The recipe may be a string or a Bytes object, as with the other encoders here.
     */
    public Bytes gzip(Object recipe); // It returns a Bytes object that can then be written using base64() or toHex()

    public Bytes zlib(Object recipe);

    public Bytes deflate(Object recipe);

    // Computes an MD5 hash returned as a hex string. If passed a Bytes the md5 is computed on the byte array.
    // If passed a string the string is converted to a byte[] in the default js engine encoding (presumed to be UTF8) prior to being hashed.
    public String md5(Object recipe);

    // Computes an MD5 hash returned as a hex string or Bytes object. If passed a Bytes the md5 is computed on the byte array.
    // If passed a string the string is converted to a byte[] in the default js engine encoding (presumed to be UTF8) prior to being hashed.
    public Object md5(Object recipe, boolean raw);

    // Computes a Base64 encoded string of either a string or a Bytes object.
    public String base64(Object recipe);

    /**
     * Unlike md5, these hash functions take only a string.
     */
    public String sha1(String recipe);

    public String sha256(String recipe);

    public String getUUID();

    /**
     * Failures surface as unchecked exceptions.
     */
    public String  xmlToJson(String xml) throws RuntimeException;

    /**
     * Will encrypt the string and base 64 encode the result
     *
     * returns encrypted text as base64 string
     */
    String encrypt(String input);

    /**
     * Will decrypt the base 64decoded input that has already been encrypted.
     */
    String decrypt(String input);

    /**
     * Returns Hexadecimal presentation of the Bytes Object.
     * 
     * @param bytes Bytes object
     */
    public String toHex(Bytes bytes);

    /**
     * Hex encodes the characters of the string, not a Bytes object.
     */
    public String toHex(String s);

    /**
     * Returns Bytes parsed from the Hexadecimal encoded String.
     */
    public Bytes fromHex(String hex);

    public String resolveUrl(String baseurl, String relative);

    /**
     * Gives the base part of a URL, for use with resolveUrl.
     */
    public String getBaseUrl(String url);

	String formatDate(String format, Date date);
	
	public String formatDate(String format, Date date, String timeZone);

	/**
	 * Negative counts move the date backward.
	 */
	public Date addDays(Date date, int days);

	Date addMonths(Date date, int months);

	/**
	 * The offset has days, hours and seconds but no minutes field.
	 */
	public Date addTime(Date date, int days, int hours, int seconds);

	/** 
	 * Returns the browser's time zone.
	 */
	String getTimeZone();

	/** 
	 * Returns the offset from UTC, in milliseconds.
	 */
	long getTimezoneOffset(String tzString, Date date);

	/**
	 * Returns offset from UTC, in milliseconds.
	 */
	public long getTimezoneOffsetUTC(String tz, Date date);

    /**
     * @return the bytes or null if invalid parameters
     */
    Bytes sha256WithRSA(NativeObject params, String key);
}
