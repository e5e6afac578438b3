/*
 * An output stream that discards every byte written to it; after close, flush and all three write
 * overloads throw IOException.
 */
package biz.teldeno.webmetrics.core.io;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    /**
     * Once close sets this it stays true; close itself never throws, so closing twice is allowed.
     */
    private boolean closed = false;

    public NullOutputStream() {
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void flush() throws IOException {
        if (closed) _throwClosed();
    }

    private void _throwClosed() throws IOException {
        throw new IOException("This " +
            "OutputStream has been closed");
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (closed) _throwClosed();
    }

    @Override
    public void write(byte[] b, int offset, int len) throws IOException {
        if (closed) _throwClosed();
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) _throwClosed();
    }
}
