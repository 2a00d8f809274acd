/*
 * Checked exception whose message, built through ErrorMessages.format, names the missing column.
 */
package CaltaRia;

/*package-private*/ final class ColumnNotFoundException extends Exception
{
	public ColumnNotFoundException(String column)
	{
		super(ErrorMessages.format("The column [{0}] does not exist.", new Object[] { column }));
	}

}
