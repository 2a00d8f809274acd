/*
 * Shares buffers across threads, since get and release are synchronized. get takes the first free
 * buffer that is large enough, so it may hand out more capacity than was asked for.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Keeps released buffers and hands them out again before making new ones.
 */
public class BufferPool
{
	private final Vector<PooledBuffer> free = new Vector<PooledBuffer>();

	/**
	 * A released buffer of at least size bytes, or a new one that returns here on recycle.
	 */
	public synchronized PooledBuffer get(int size)
	{
		for (int i = 0; i < free.size(); i++)
		{
			if (free.elementAt(i).capacity() >= size)
			{
				return free.remove(i);
			}
		}
		return new PooledBuffer(size, this);
	}

	public synchronized void release(PooledBuffer buffer)
	{
		free.addElement(buffer);
	}
}
