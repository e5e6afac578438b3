package biz.teldeno.webmetrics.core.util;

import java.util.Collection;

public class TextUtils
{
    /**
     * True when the string is not null and holds more than white space.
     */
    public static boolean stringSet(String s)
    {
        // trim() removes only characters up to U+0020, so other Unicode spaces count as content.
        return s != null && s.trim().length() > 0;
    }

    public static String join(Collection<?> items, String separator)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items)
        {
            if (!first)
            {
                sb.append(separator);
            }
            // Appended through String.valueOf, so a null item shows as "null". An empty collection
            // gives "".
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}
