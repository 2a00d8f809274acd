package CaltaRia;

import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write lock that is either in-process or backed by a lock file.
 */
public class CrossProcessLock
{
    /** not lock between processes */
    public static final int SHARED = 0;

    /** file lock */
    public static final int FILE = 1;

    /** lock mode */
    private int mode;

    /** lock file */
    private LockFile fileLock;

    /** read lock */
    private Lock readLock = null;

    /** write lock */
    private Lock writeLock = null;

    /**
     * Ctor. Uses the SHARED mode.
     */
    public CrossProcessLock()
    {
        this(SHARED, null);
    }

    /**
     * Ctor.
     *
     * @param aMode lock mode: SHARED or FILE.
     * @param filename name of the lock file, used when aMode is FILE.
     */
    public CrossProcessLock(int aMode, String filename)
    {
        mode = aMode;

        // Any mode other than FILE gets the in-process lock.
        if (mode == FILE)
        {
            // In FILE mode the read and write locks stay null; otherwise fileLock stays null.
            fileLock = new LockFile(filename);
        }
        else
        {
            ReadWriteLock rwLock = new ReentrantReadWriteLock();
            readLock = rwLock.readLock();
            writeLock = rwLock.writeLock();
        }
    }

    /**
     * Acquires the read lock with a timeout of 1000ms.
     *
     */
    public void lockRead() throws FeedException
    {
        // Default timeout of 1000 ms.
        lockRead(1000);
    }

    /**
     * Acquires the read lock.
     *
     * @param timeout Timeout in millisecond.
     */
    public void lockRead(int timeout) throws FeedException
    {
        if (mode == FILE)
        {
            fileLock.acquireRead(timeout);
        }
        else
        {
            // Waits at most timeout milliseconds, as the FILE mode does.
            acquire(readLock, timeout);
        }
    }

    /**
     * Releases the read lock.
     */
    public void unlockRead() throws FeedException
    {
        if (mode == FILE)
        {
            fileLock.releaseRead();
        }
        else
        {
            // Unlocking a read lock the current thread does not hold throws
            // IllegalMonitorStateException.
            readLock.unlock();
        }
    }

    /**
     * Acquires the write lock with a timeout of 1000ms.
     */
    public void lockWrite() throws FeedException
    {
        lockWrite(1000);
    }

    /**
     * Acquires the write lock.
     *
     * @param timeout Timeout in millisecond.
     */
    public void lockWrite(int timeout) throws FeedException
    {
        if (mode == FILE)
        {
            fileLock.acquireWrite(timeout);
        }
        else
        {
            acquire(writeLock, timeout);
        }
    }

    /**
     * Releases the write lock.
     */
    public void unlockWrite() throws FeedException
    {
        if (mode == FILE)
        {
            fileLock.releaseWrite();
        }
        else
        {
            // Unlocking a write lock the current thread does not hold throws
            // IllegalMonitorStateException.
            writeLock.unlock();
        }
    }

    /**
     * Returns the error of the file lock.
     *
     * @return last exception or null
     */
    public FeedException getLockError()
    {
        if (mode == FILE && fileLock != null)
        {
            return fileLock.getLastError();
        }
        else
        {
            return null;
        }
    }

    /**
     * Releases the resources held by the file lock.
     */
    public void releaseFileLock() throws FeedException
    {
        // Does nothing in the in-process mode.
        if (mode == FILE)
        {
            fileLock.release();
        }
    }

    /**
     * Returns the file held by the file lock.
     *
     * @return locked file or null
     */
    public RandomAccessFile getFile()
    {
        if (mode == FILE)
        {
            return fileLock.getFile();
        }
        else
        {
            return null;
        }
    }

    private static void acquire(Lock lock, int timeout) throws FeedException
    {
        try
        {
            if (lock.tryLock(timeout, TimeUnit.MILLISECONDS))
                return;
        }
        catch (InterruptedException e)
        {
        }
        throw new FeedException("CrossProcessLock", "The lock was not granted within " + timeout + " ms.");
    }
}
