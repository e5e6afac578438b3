package biz.teldeno.webmetrics.core.util;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

public class HttpStatusCodes
{
    /**
     * The reason phrase of an HTTP status code, or null when the code is unknown.
     */
    public static String get(int statusCode)
    {
        // Codes outside 100–599 would make the catalog throw, so they return null instead.
        if (statusCode < 100 || statusCode >= 600)
        {
            return null;
        }
        return EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH);
    }
}
