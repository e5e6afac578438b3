package biz.teldeno.webmetrics.core.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class URLUtils
{
    /**
     * The file a file: URL points at. Other URLs (e.g. a resource inside a jar) raise an
     * IOException.
     */
    public static File toFile(URL url) throws IOException
    {
        if (!"file".equalsIgnoreCase(url.getProtocol()))
        {
            throw new IOException("Not a file URL: " + url);
        }
        try
        {
            // toURI decodes escapes such as %20 in the path, which getPath leaves encoded.
            return new File(url.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            // Used for URLs that are not valid URIs or that carry an authority; the raw path stays
            // undecoded.
            return new File(url.getPath());
        }
    }
}
