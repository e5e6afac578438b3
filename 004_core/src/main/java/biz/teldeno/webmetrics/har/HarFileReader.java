/*
 * Reads HAR JSON from a file or a URL into a Har object through one shared Jackson mapper,
 * returning null when there is no input.
 */
package biz.teldeno.webmetrics.har;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class HarFileReader
{
    public static final ObjectMapper mapper = new ObjectMapper();

    public Har readHarFile(File harFile)
            throws JsonParseException, JsonMappingException, IOException
    {
        // A null or nonexistent file yields null instead of an exception, while parse and mapping
        // errors still propagate to the caller.
        if (harFile == null || !harFile.exists()) {
            return null;
        }

        return mapper.readValue(harFile, Har.class);
    }

    public Har readHarFromUrl(URL harUrl)
            throws JsonParseException, JsonMappingException, IOException
    {
        if (harUrl == null) {
            return null;
        }

        return mapper.readValue(harUrl, Har.class);
    }
}
