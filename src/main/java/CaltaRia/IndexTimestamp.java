package CaltaRia;

/**
 * Immutable holder of index, count and timestamp. All fields are final and set once.
 */
public final class IndexTimestamp extends Base {
	/** index value */
	final public int index;
	/** count value */
	final public int count;
	/** timestamp value */
	final public long timestamp;

	public IndexTimestamp(int index, int count, long timestamp) { 
		super(254);
		this.index = index; 
		this.count = count; 
		this.timestamp = timestamp; 
	}	
}
