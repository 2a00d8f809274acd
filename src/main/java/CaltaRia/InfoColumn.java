/*
 * A mutable holder for one described column, filled in field by field by InfoNode.
 */
package CaltaRia;

/**
 * One column, input or output of an operation's info block.
 */
public class InfoColumn
{
	public String name, label, dataType, format, note, defaultValue, description;
	public int length;
	/**
	 * A column counts as nullable, optional and not a key until its attributes say otherwise.
	 */
	public boolean nullable = true, required = false, key = false;
}
