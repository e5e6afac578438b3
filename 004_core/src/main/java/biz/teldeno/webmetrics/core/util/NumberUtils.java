package biz.teldeno.webmetrics.core.util;

public class NumberUtils
{
    /**
     * The value, or 0 for null.
     */
    public static int noNull(Integer value)
    {
        // Unboxing a null Integer would throw NullPointerException; null maps to 0 here.
        return value != null ? value : 0;
    }
}
