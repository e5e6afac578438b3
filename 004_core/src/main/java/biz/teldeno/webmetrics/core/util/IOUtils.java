package biz.teldeno.webmetrics.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class IOUtils
{
    /**
     * Reads the whole stream as UTF-8 text and closes it. A null stream (e.g. a missing
     * resource) raises an IOException.
     */
    public static String readFully(InputStream in) throws IOException
    {
        if (in == null)
        {
            throw new IOException("No input stream to read");
        }
        // Decodes as UTF-8 regardless of the platform default charset.
        return readFully(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole reader and closes it.
     */
    public static String readFully(Reader reader) throws IOException
    {
        if (reader == null)
        {
            throw new IOException("No reader to read");
        }
        try
        {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int read;
            while ((read = reader.read(buf)) != -1)
            {
                sb.append(buf, 0, read);
            }
            return sb.toString();
        }
        finally
        {
            // Closed even when a read throws; closing the reader also closes the stream it wraps.
            reader.close();
        }
    }

    /**
     * Copies everything from in to out, then closes both (so a compressing stream writes its
     * trailer).
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        // Both streams are closed by this call, so neither can be used afterwards.
        try
        {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1)
            {
                out.write(buf, 0, read);
            }
        }
        finally
        {
            // The nested finally closes out even when in.close() throws. An exception from
            // out.close() then replaces any earlier one.
            try
            {
                in.close();
            }
            finally
            {
                out.close();
            }
        }
    }
}
