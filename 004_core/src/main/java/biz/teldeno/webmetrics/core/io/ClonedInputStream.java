package biz.teldeno.webmetrics.core.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to the wrapped stream and keeps a copy of every byte read, available from
 * getOutput().
 */
public class ClonedInputStream extends FilterInputStream
{
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public ClonedInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b != -1)
        {
            output.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int read = super.read(b, off, len);
        // Only bytes actually read are copied; -1 at the end of the stream and 0 add nothing.
        if (read > 0)
        {
            output.write(b, off, read);
        }
        return read;
    }

    /**
     * No mark or reset, since bytes read again after a reset would be copied twice.
     */
    @Override
    public boolean markSupported()
    {
        return false;
    }

    /**
     * The live buffer, not a copy; it keeps growing while reading goes on. Bytes passed over by
     * skip() are not in it.
     */
    public ByteArrayOutputStream getOutput()
    {
        return output;
    }
}
