package biz.teldeno.webmetrics.agent.api;

import biz.teldeno.webmetrics.core.md5.MD5;
import biz.teldeno.webmetrics.core.util.Base64;
import biz.teldeno.webmetrics.core.util.IOUtils;
import biz.teldeno.wpm.api.Bytes;
import biz.teldeno.wpm.api.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.tools.ant.filters.StringInputStream;
import org.json.JSONException;
import org.json.XML;
import org.mozilla.javascript.NativeObject;

public class WebmetricsUtils implements Utils {


    private final String cryptApiLocalValidatorErrorMessage = "Local validator requires \"accountid\" command line argument for scripts using crypt API (utils.encrypt/decrypt)";

    private String accountId;

    public WebmetricsUtils(String accountId){
        this.accountId = accountId;
    }


    @Override
    public Bytes gzip(Object contents) {
        BytesImpl zip = new BytesImpl();
        try {
            GZIPOutputStream os = new GZIPOutputStream(
                    zip.getContent());

            InputStream inputStream;
            // A StreamableContent is streamed as is. Any other object is compressed as the UTF-8
            // bytes of its toString().
            if(contents instanceof StreamableContent) {
                StreamableContent content = (StreamableContent) contents;
                inputStream = content.getInputStream();
            }else{
                inputStream = new StringInputStream(contents.toString(), "UTF-8");
            }

            IOUtils.copy(inputStream, os);
            return zip;
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Could not find file",e);
        } catch (IOException e) {
            throw new RuntimeException("Could not gzip content",e);
        }

    }

    @Override
    public Bytes zlib(final Object contents) {
        return deflate0(contents,true);
    }

    @Override
    public Bytes deflate(Object contents) {
        return deflate0(contents,false);
    }

    private Bytes deflate0(Object contents, boolean zlib){

        BytesImpl zip = new BytesImpl();
        try {

            InputStream inputStream;
            if(contents instanceof StreamableContent) {
                StreamableContent content = (StreamableContent) contents;
                inputStream = content.getInputStream();
            }else{
                inputStream = new StringInputStream(contents.toString(), "UTF-8");
            }
            // nowrap true writes raw deflate data with no zlib header or Adler-32 trailer. zlib()
            // passes true, so its output keeps the wrapper.
            boolean nowrap = !zlib;
            DeflaterOutputStream os = new DeflaterOutputStream(
                    zip.getContent(),
                    new Deflater(Deflater.BEST_COMPRESSION, nowrap));

            IOUtils.copy(inputStream, os);
            return zip;
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Could not find file",e);
        } catch (IOException e) {
            throw new RuntimeException("Could not deflate content",e);
        }
    }


    @Override
    public String md5(final Object content) {
        return (String)md5(content, false);
    }

    @Override
    public Object md5(Object content, boolean binary) {

        if (content instanceof StreamableContent) {
            return ((StreamableContent) content).md5(binary);
        } else {
            MD5 md5 = new MD5();
            try {
                // Non-streamable content is hashed as the UTF-8 bytes of its toString().
                md5.Update(content.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Critical Error: UTF-8 reported as unsupported encoding, cannot proceed",e);
            }

            if (binary) {
                try {
                    return new BytesImpl(md5.Final());
                } catch (IOException e) {
                    throw new RuntimeException("Unable to write byte array in to Bytes object",e); //Should never happen!
                }
            }
            return md5.asHex();
        }
    }

    @Override
    public String base64(final Object content) {

        if (content instanceof StreamableContent) {
            return ((StreamableContent) content).base64();
        } else if (content instanceof byte[]) {
            return Base64.byteArrayToBase64((byte[]) content);
        } else {
            // Uses the platform default charset here, while md5 and hash encode with UTF-8.
            return Base64.byteArrayToBase64(content.toString().getBytes());
        }
    }


    @Override
    public String sha1(final String content) {
        return hash(content, "SHA-1");
    }

    @Override
    public String sha256(final String content) {
        return hash(content, "SHA-256");
    }

    private String hash(final String content, final String algorithm) {
        String returnVal = "";
        byte[] ba = null;
        try {
            MessageDigest sha = MessageDigest.getInstance(algorithm);
            // Lowercase hex output is 40 characters for SHA-1 and 64 for SHA-256.
            ba = sha.digest(content.getBytes("UTF-8"));
            returnVal = new String(org.apache.commons.codec.binary.Hex.encodeHex(ba));
            return returnVal;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String xmlToJson(final String xml) throws RuntimeException {
        String result = null;
        try {
            result = XML.toJSONObject(xml).toString();
            assert(result != null);
        } catch (JSONException e) {
            throw new RuntimeException("Could not convert XML to JSON", e);
        }
        return result;
    }

    @Override
    public String getUUID() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String decrypt(String cipherText) {
        byte[] result = null;

        try {
            // Checked before crypt because generateSaltedKey reads accountId bytes.
            if(accountId == null)
                throw new  RuntimeException(cryptApiLocalValidatorErrorMessage);

            // Expects the hex text produced by encrypt. Odd length or non-hex characters raise
            // DecoderException, which is wrapped here.
            result = crypt(Hex.decodeHex(cipherText.toCharArray()), Cipher.DECRYPT_MODE);
            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (DecoderException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toHex(Bytes val) {
        return val.toHex();
    }

    @Override
    public String toHex(String val) {
        StringBuilder str = new StringBuilder();
        // Default charset again, so non-ASCII text can give different hex on different platforms.
        byte[] bytes = val.getBytes();
        for(int i = 0; i < bytes.length; i++) {
            // A negative byte prints as its unsigned value. For example, (byte) -1 becomes "ff".
            str.append(String.format("%02x", bytes[i]));
        }
        return str.toString();
    }

    @Override
    public Bytes fromHex(String hex) {
        // Odd-length or non-hex input throws IllegalArgumentException here, before the null return
        // below is reached.
        byte[] bytes = DatatypeConverter.parseHexBinary(hex);
        try {
            return new BytesImpl(bytes);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String resolveUrl(String fullUrl, String url) {
        return HttpUtils.resolveUrl(fullUrl, url);
    }

    @Override
    public String getBaseUrl(String url) {
        RelaxedURIParser uri = new RelaxedURIParser(url);
        return uri.getBaseUrl();
    }

    @Override
    public String formatDate(String format, Date date) {
        return new SimpleDateFormat(format).format(date);
    }

    @Override
    public String formatDate(String format, Date date, String language) {
        return new SimpleDateFormat(format, getLocale(language)).format(date);
    }

    private Locale getLocale(String lang) {

        if (lang == null)
            return Locale.getDefault();

        // The limit of 3 keeps further underscores in the variant. For example, "de_DE_x_y" gives
        // language de, country DE and variant x_y. An empty string yields one empty element, so
        // the Locale has an empty language.
        String[] locale = lang.split("_", 3);

        if (locale == null || locale.length == 0) {
            return Locale.getDefault();
        }

        String language = locale[0];

        String country = "";
        if (locale.length > 1)
            country = locale[1];

        String variant = "";
        if (locale.length > 2)
            variant = locale[2];

        return new Locale(language, country, variant);
    }

    @Override
    public Date addTime(Date date, int hours, int minutes, int seconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Overflow carries into larger fields. For example, adding 90 minutes moves the time 1
        // hour 30 minutes forward.
        c.add(Calendar.HOUR, hours);
        c.add(Calendar.MINUTE, minutes);
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }

    @Override
    public Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Adds calendar days, so a day crossing a daylight saving time change keeps the same
        // wall-clock time rather than exactly 24 hours.
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    @Override
    public Date addMonths(Date date, int months) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The day is clamped to the target month's length. For example, Jan 31 plus 1 month gives
        // the last day of February.
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /**
     * Returns the offset for the specified timezone from the Date. The offset
     * returned does not factor-in the locality timezone offset, giving you a
     * raw offset from UTC.
     * 
     * @param timezone
     *            A timezone ID.
     * @param date
     *            The Date applied to the timezone.
     * @return The UTC offset of the specified timezone
     */
    @Override
    public long getTimezoneOffsetUTC(String timezone, Date date) {
        // Unknown IDs resolve to GMT, which gives an offset of 0.
        TimeZone zone = TimeZone.getTimeZone(timezone);
        // Includes any daylight saving time in effect at that instant.
        return zone.getOffset(date.getTime());
    }

    @Override
    public long getTimezoneOffset(final String timezone, final Date date) {

        // Both offsets are taken at the same instant, so each zone's daylight saving time at that
        // moment applies.
        TimeZone defaultZone = TimeZone.getDefault();
        long utcOffset = defaultZone.getOffset(date.getTime());

        TimeZone zone = TimeZone.getTimeZone(timezone);
        // Result in milliseconds. For example, with a default zone of UTC+1 (3600000) and a target
        // of UTC-5 (-18000000), the result is 21600000, which is 6 hours.
        return utcOffset - zone.getOffset(date.getTime());

    }

    @Override
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public String encrypt(String cipherText) {
        byte[] result = null;
        try {
            if(accountId == null)
                throw new  RuntimeException(cryptApiLocalValidatorErrorMessage);

            result  = crypt(cipherText.getBytes("UTF-8"), Cipher.ENCRYPT_MODE);
            // Hex doubles the length. For example, "abc" encrypts to 16 bytes, which becomes 32
            // hex characters.
            return new String(Hex.encodeHex(result));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

        /**
         * Shared by encrypt and decrypt. On decrypt, a wrong key or altered input usually shows up
         * as BadPaddingException, which is reported as invalid cipherText.
         */
        private byte[] crypt(byte[] cipherText, int cipherMode) {
        byte[] result = null;

        try {
            byte[] key = generateSaltedKey();
            SecretKeySpec sKeySpec = new SecretKeySpec(key,"AES");

            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(cipherMode, sKeySpec);
            // PKCS5 padding rounds the output up to the next multiple of 16 bytes. For example, 5
            // bytes become 16, and 16 bytes become 32.
            result = c.doFinal(cipherText);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException("Invalid cipherText",e);
        }

        return result;
    }


    private byte[] byteArrayAppend(byte[] a, byte[] b){
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Derives the AES key from the account id and the keystore key, so encrypt and decrypt only
     * agree when both use the same account id and the same keystore entry.
     */
    private byte[] generateSaltedKey(){

        try {
            KeyStore ks = KeyStore.getInstance("jceks");
            InputStream istream = WebmetricsUtils.class.getResourceAsStream("/teldeno.jks");
            char []pk = "KEYSTORE_PASSWORD".toCharArray();
            ks.load(istream, pk);
            Key k = ks.getKey("biz.teldeno.webmetrics.agent.api", pk);
            // The account id bytes come first and the keystore key bytes follow. Changing this
            // order changes every derived key, and text encrypted earlier could no longer be
            // decrypted.
            byte[] key = byteArrayAppend(accountId.getBytes("UTF-8"), k.getEncoded());

            MessageDigest sha = MessageDigest.getInstance("SHA-1");

            key =sha.digest(key);
            // SHA-1 yields 20 bytes. Keeping the first 16 gives a 128-bit AES key.
            key = Arrays.copyOf(key, 16);
            return key;
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        } catch (UnrecoverableKeyException e) {
            throw new RuntimeException(e);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Bytes sha256WithRSA(PrivateKey privateKey, final String content) {
        try {

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes());
            byte[] bytes = signature.sign();
            return new BytesImpl(bytes);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public  Bytes sha256WithRSAPem(final String pem, final String content) {

        try {
            String normalizedPem = pem;
            // detect existence of begin/end, if so extract content and normalize endings
            if (pem.startsWith("-----BEGIN")) {
                // Drops the BEGIN line by cutting at the first newline. A pem that starts with
                // BEGIN but has no newline makes indexOf return -1, and substring then throws.
                normalizedPem = normalizedPem.substring(normalizedPem.indexOf('\n'));
                // The END line is removed only when the trimmed text ends with a PRIVATE KEY
                // footer.
                if (normalizedPem.trim().endsWith("PRIVATE KEY-----")) {
                    normalizedPem = normalizedPem.substring(0, normalizedPem.indexOf("-----END"));
                }
                normalizedPem = normalizedPem.trim();
            }

            PKCS8EncodedKeySpec spec;

            try {
                //if it is base64 standard format, we will get our spec that way
                spec = new PKCS8EncodedKeySpec(org.apache.commons.codec.binary.Base64.decodeBase64(normalizedPem));
            } catch (Exception e) {
                //if it is not that, then it must be raw text and we should attempt to read with that encoding
                spec = new PKCS8EncodedKeySpec(normalizedPem.getBytes());
            }
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey key = keyFactory.generatePrivate(spec);

            return sha256WithRSA(key, content);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public  Bytes sha256WithRSAP12(InputStream input, String password, String alias, final String content) {

        try{

            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(input, password.toCharArray());
            // An unknown alias makes getKey return null, and signing then fails with a
            // RuntimeException.
            PrivateKey key = (PrivateKey) keystore.getKey(alias, password.toCharArray());
            return sha256WithRSA(key, content);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Bytes sha256WithRSA(NativeObject key, String content) {

        // When both "pem" and "p12" are present, "pem" wins.
        if(key.containsKey("pem")) {
            Object pem = key.get("pem");
            return sha256WithRSAPem(pem.toString(), content);
        } else if(key.containsKey("p12")) {
            if(!key.containsKey("password") || !key.containsKey("alias")) {
                throw new IllegalArgumentException("PKCS12 requires both a password and an alias to retrieve private key!");
            }

            // A password or alias that is not a String raises ClassCastException.
            String password = (String) key.get("password");
            String alias = (String) key.get("alias");
            Object p12 = key.get("p12");

            InputStream input;
            if(p12 instanceof DataFileImpl) {
                try {
                    input = ((DataFileImpl)p12).getInputStream();
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else if (p12 instanceof String) {
                input = new ByteArrayInputStream(((String)p12).getBytes(StandardCharsets.UTF_8));
            } else if (p12 instanceof Bytes) {
                input = new ByteArrayInputStream(((Bytes)p12).toByteArray());
            } else {
                throw new IllegalArgumentException("p12 must either be a File, String, or Bytes");
            }

            return sha256WithRSAP12(input, password, alias, content);


        } else {
            throw new IllegalArgumentException("JS object not valid");
        }
    }
}
