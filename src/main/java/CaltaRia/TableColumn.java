/*
 * Holds one table column's attributes, every one of them as text.
 */
package CaltaRia;

/**
 * One column of a table as ODataService describes it (a TableInfo column), all values as text.
 */
public class TableColumn
{
	public String name, alias, description, dataType, size, isKey, nullable, relationships;
}
