/*
 * Holds a DONEPROC token: the command, row count and status that end a stored procedure.
 */
package CaltaRia;

/**
 * DONEPROC (254): the end of a stored procedure, with its command, row count and status. All fields are final and set once.
 */
public final class DoneProcToken extends Base {
	/** command value */
	final public int command;
	/** count value */
	final public int count;
	/** status value */
	final public long status;

	/**
	 * Arguments come as command, count, status, an order that differs from DoneToken's status,
	 * command, count.
	 */
	public DoneProcToken(int command, int count, long status) { 
		super(254);
		this.command = command; 
		this.count = count; 
		this.status = status; 
	}	
}
