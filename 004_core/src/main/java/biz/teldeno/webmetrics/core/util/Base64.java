package biz.teldeno.webmetrics.core.util;

public class Base64
{
    public static String byteArrayToBase64(byte[] bytes)
    {
        // Standard alphabet with padding and no line breaks; a null array throws
        // NullPointerException.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
