/*
 * Makes one entry per attribute name, in the order getNames returns, each holding that attribute's
 * values. Platform.join then joins the entries with commas.
 */
package CaltaRia;

/**
 * The item formatter used when none is named: the values of the item's attributes, in order,
 * joined with ",".
 */
public class ValueOfFunction implements ValueFunction
{
	public String formatItem(LogRequestCallback item, String[] params)
	{
		ItemNode node = item.getNode();
		java.util.Vector values = new java.util.Vector();
		for (String name : node.getNames(null, false)) {
			values.add(node.getValues(name, false));
		}
		return Platform.join(values, ",", false);
	}
}
