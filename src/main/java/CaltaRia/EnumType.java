/*
 * A KeywordTable made from the given names.
 */
package CaltaRia;

/**
 * A keyword's name table, under the name some keywords use for it.
 */
public class EnumType extends KeywordTable
{
	public EnumType(String... names)
	{
		super(names);
	}
}
