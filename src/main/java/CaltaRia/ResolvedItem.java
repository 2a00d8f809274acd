/*
 * An immutable pair: the name a Resolver matched and the object it resolved to.
 */
package CaltaRia;

/**
 * A name found in a library: its full name and what it stands for.
 */
class ResolvedItem
{
	public final String name;
	public final Object value;

	ResolvedItem(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
}
