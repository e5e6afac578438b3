package biz.teldeno.webmetrics.core.io;

import java.io.Writer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ChainableWriter shared by several threads: a thread holds lock() while it writes a block of
 * lines, so blocks from different threads do not interleave.
 */
public class LockingChainingWriter extends ChainableWriter
{
    private final ReentrantLock lock = new ReentrantLock();

    public LockingChainingWriter(Writer writer)
    {
        super(writer);
    }

    /**
     * Blocks until the lock is free. It is re-entrant, so each lock() needs its own unlock(), best
     * done in a finally.
     */
    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }
}
