package biz.teldeno.webmetrics.core.md5;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest over the bytes passed to Update(). Final() ends the computation and gives the
 * 16-byte digest; later Final()/asHex() calls return the same digest.
 */
public class MD5
{
    private final MessageDigest digest;

    private byte[] result;

    public MD5()
    {
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException("MD5 algorithm not found", e);
        }
    }

    public void Update(byte[] buffer)
    {
        Update(buffer, 0, buffer.length);
    }

    public void Update(byte[] buffer, int offset, int length)
    {
        digest.update(buffer, offset, length);
    }

    public byte[] Final()
    {
        // Computed once. Update calls made after this never change what Final returns.
        if (result == null)
        {
            result = digest.digest();
        }
        // A copy, so callers cannot alter the cached digest.
        return result.clone();
    }

    public String asHex()
    {
        return asHex(Final());
    }

    /**
     * The bytes as lower-case hex, two digits a byte.
     */
    public static String asHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // High nibble first. For example, 0x0a gives "0a" and -1 gives "ff", with the mask
            // undoing sign extension.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
