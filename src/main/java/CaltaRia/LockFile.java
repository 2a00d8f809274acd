/*
 * Guards a file with an operating-system file lock, shared for reading or exclusive for writing,
 * polling until the lock is granted or the time runs out. acquireRead and acquireWrite open the
 * file on first use and store the lock. The matching release call drops the lock, and release also
 * closes the file. Each failure is stored and returned by getLastError until a later acquire
 * succeeds.
 */
package CaltaRia;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A shared (read) or exclusive (write) lock on a file, seen by every process that locks the same
 * file. The file is created when it does not exist.
 */
class LockFile
{
	private final String fileName;
	private RandomAccessFile file;
	private FileLock lock;
	private FeedException lastError;

	public LockFile(String fileName)
	{
		this.fileName = fileName;
	}

	public void acquireRead(int timeout) throws FeedException
	{
		acquire(timeout, true);
	}

	public void releaseRead() throws FeedException
	{
		releaseLock();
	}

	public void acquireWrite(int timeout) throws FeedException
	{
		acquire(timeout, false);
	}

	public void releaseWrite() throws FeedException
	{
		releaseLock();
	}

	public FeedException getLastError()
	{
		return lastError;
	}

	public RandomAccessFile getFile()
	{
		return file;
	}

	/**
	 * Releases any lock held and closes the file.
	 */
	public void release() throws FeedException
	{
		releaseLock();
		try
		{
			if (file != null)
				file.close();
		}
		catch (IOException e)
		{
			throw error(e.getMessage());
		}
		// Reached only when closing succeeded; after it, the next acquire reopens the file.
		file = null;
	}

	/**
	 * Tries every 10 ms until the lock is granted or timeout milliseconds have passed.
	 */
	private synchronized void acquire(int timeout, boolean shared) throws FeedException
	{
		// The deadline counts from entry, so opening the file uses up part of the timeout; a
		// timeout of 0 still makes one attempt.
		long end = System.currentTimeMillis() + timeout;
		try
		{
			if (file == null)
				file = new RandomAccessFile(fileName, "rw");
			while (true)
			{
				// a lock another thread of this process holds stays in the field until released
				FileLock granted = null;
				try
				{
					// Locks the whole file, from byte 0 over Long.MAX_VALUE bytes.
					granted = file.getChannel().tryLock(0, Long.MAX_VALUE, shared);
				}
				catch (OverlappingFileLockException e)
				{
				}
				// An overlapping lock already held in this process leaves granted null, and the
				// lock is tried again until it is released or time runs out. This includes a lock
				// this object still holds, as when acquireRead is called twice.
				if (granted != null)
				{
					lock = granted;
					// A success clears the error left by an earlier failed attempt.
					lastError = null;
					return;
				}
				// Checked only after a failed try, so the lock is attempted once more even when
				// the deadline has passed during the wait.
				if (System.currentTimeMillis() >= end)
					throw error("The lock on " + fileName + " was not granted within " + timeout + " ms.");
				// waits without the monitor, so that the holder can release meanwhile
				wait(10);
			}
		}
		catch (IOException e)
		{
			throw error(e.getMessage());
		}
		catch (InterruptedException e)
		{
			throw error("Interrupted while waiting for the lock on " + fileName + ".");
		}
	}

	private synchronized void releaseLock() throws FeedException
	{
		try
		{
			if (lock != null)
				lock.release();
		}
		catch (IOException e)
		{
			throw error(e.getMessage());
		}
		lock = null;
	}

	private FeedException error(String message)
	{
		lastError = new FeedException("LockFile", message);
		return lastError;
	}
}
