/*
 * Adapts an ItemNode to the engine's parameter and result-row interfaces: every getter returns the
 * same node, and the property setters write straight into it. Besides the node, it keeps only two
 * flags: whether it may serve as a call's output and whether it is detached.
 */
package CaltaRia;

import java.util.Vector;

/**
 * The InvokeParams of the engine: wraps an item. Only items marked output-capable may be handed
 * to a call as its output.
 */
public class LogRequestCallback implements InvokeParams, ResultRow
{
	private ItemNode node;
	/**
	 * False unless a constructor or setOutputAllowed sets it.
	 */
	private boolean outputAllowed = false;
	private boolean detached = false;

	public LogRequestCallback(ItemNode node)
	{
		this.node = node;
	}

	public LogRequestCallback(ItemNode node, boolean outputAllowed)
	{
		this.node = node;
		this.outputAllowed = outputAllowed;
	}

	public ItemNode getNode() { return node; }
	public ItemNode getParams() { return node; }
	public ItemNode toItem() { return node; }

	public void setOutputAllowed(boolean allowed) { this.outputAllowed = allowed; }
	public boolean isOutputAllowed() { return outputAllowed; }
	public void setDetached(boolean detached) { this.detached = detached; }

	public String getValue(String name) { return node.getValue(name); }
	public void setValue(String name, String value) { node.setValue(name, value); }
	public void setProperty(String name, String value) { node.setValue(name, value); }
	public void addProperty(String name, String value) { node.addValue(name, value); }
	public void removeProperty(String name) { node.remove(name); }
	public String getStringProperty(String name) { return node.getValue(name); }

	/**
	 * The index counts from 0 (ODataService reads ds:operation# so); "name#n" counts from 1.
	 */
	public String getIndexedProperty(String name, int index) { return node.getValueAt(name, index + 1); }

	public void addIndexedProperty(String name, String value, int index) throws ExecException
	{
		// Here the index counts from 1. For values [a, b], index 2 replaces b, while 0, 3 or a
		// negative index appends a third value.
		if (index > 0 && index <= node.getValueCount(name)) {
			Vector<String> list = node.getValues(name, false);
			list.set(index - 1, value);
			// The edited list is written back, so the change holds whether or not getValues
			// returned a copy.
			node.setValues(name, list);
		} else {
			node.addValue(name, value);
		}
	}

	/** The number of values of the name (ODataService counts ds:operation# so). */
	public int getIntProperty(String name) { return node.getValueCount(name); }
}
