package biz.teldeno.webmetrics.core.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes text to a Writer; each append returns this writer, so calls can be chained.
 */
public class ChainableWriter
{
    /**
     * Never flushed or closed here; the caller owns the Writer.
     */
    protected final Writer writer;

    public ChainableWriter(Writer writer)
    {
        this.writer = writer;
    }

    public ChainableWriter append(String s) throws IOException
    {
        // A null string is written as the text "null" instead of throwing.
        writer.write(String.valueOf(s));
        return this;
    }

    public ChainableWriter append(long l) throws IOException
    {
        writer.write(String.valueOf(l));
        return this;
    }

    public ChainableWriter append(Object o) throws IOException
    {
        writer.write(String.valueOf(o));
        return this;
    }
}
