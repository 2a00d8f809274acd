/*
 * Base for the Runnable pieces of a streaming write. Each piece keeps the StreamContext it writes
 * into and reports its own length.
 */
package CaltaRia;

/**
 * A sub-task of a streaming write: it produces its part into the parent's output when run.
 */
abstract class AbstractWrapper implements Runnable
{
	protected final StreamContext parent;

	protected AbstractWrapper(StreamContext parent)
	{
		this.parent = parent;
	}

	@Override
	public abstract void run();

	public abstract long getLength();
}
