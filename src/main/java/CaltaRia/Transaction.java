package CaltaRia;

/**
 * The database transaction of a run; the handle is dropped after an error in error mode 4.
 */
public class Transaction
{
	public Object handle = null;
}
