/*
 * Pairs a name with an ItemNode and keeps both for reading through getters.
 */
package CaltaRia;

/**
 * A named item a host hands to a run (ScriptSession.addItems).
 */
public class ItemRef
{
	private String name;
	private ItemNode item;

	public ItemRef(String name, ItemNode item)
	{
		this.name = name;
		this.item = item;
	}

	public String getName() { return name; }
	public ItemNode getItem() { return item; }
}
