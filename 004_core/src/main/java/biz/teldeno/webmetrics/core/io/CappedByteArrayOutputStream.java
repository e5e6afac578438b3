package biz.teldeno.webmetrics.core.io;

import java.io.ByteArrayOutputStream;

/**
 * Keeps at most maxBytes of what is written; anything beyond is dropped silently.
 */
public class CappedByteArrayOutputStream extends ByteArrayOutputStream
{
    private final int maxBytes;

    public CappedByteArrayOutputStream(int maxBytes)
    {
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized void write(int b)
    {
        // Once full, further bytes are dropped without an exception, so the writer cannot tell.
        if (count < maxBytes)
        {
            super.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len)
    {
        // For example, with maxBytes 10, 8 kept and 5 written, 2 are kept and 3 dropped.
        int room = maxBytes - count;
        if (room > 0)
        {
            super.write(b, off, Math.min(len, room));
        }
    }
}
