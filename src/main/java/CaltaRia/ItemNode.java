/*
 * Stores named attributes, each holding an ordered list of string values, plus a name, a text and
 * child items. Two LinkedHashMaps share the same keys: names keeps each key's spelling as last
 * written, and values keeps its list. Readers resolve "#n" suffixes through baseName and indexIn,
 * then look a name up locally, then under the engine's qualified form, then in the source item.
 * Writers update both maps together. Copies go through copyOf and copyFrom, which clear, merge and
 * copy children.
 */
package CaltaRia;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The script engine's item: named attributes ("odata:top", "ds:name"...), each holding one or
 * more string values, plus an item name, a text and child items.
 *
 * A value added under a name is kept after the earlier ones; reading the name gives the last
 * value, and "name#n" or getValueAt gives the n-th, counting from 1. A trailing "#" on a name
 * ("ds:name#") writes one more value instead of replacing them. A pattern is a name, "prefix*"
 * or "*" (null is "*"). The inherit flags of the readers also look in the source item set by
 * setSource when the name is not found here. Names ignore case unless the item was made
 * case-sensitive.
 */
public class ItemNode
{
	/**
	 * When false, key() lower-cases every name, so "Top" and "top" refer to the same attribute.
	 */
	private boolean caseSensitive;
	public String name;
	/**
	 * Prefixes that merge skips; null means merge copies every name.
	 */
	private Vector ignored = null;
	private String text;
	/**
	 * The item searched when a name is not found here; copies share it rather than copying it.
	 */
	private ItemNode source;
	/**
	 * Kept in step with values: every write or removal touches both maps under the same key, and
	 * the insertion order of the keys sets the order getNames returns.
	 */
	private LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();
	private Vector<ItemNode> children = new Vector<ItemNode>();

	public ItemNode()
	{
		this(false);
	}

	public ItemNode(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	public ItemNode(String name, boolean caseSensitive, boolean unused)
	{
		this(caseSensitive);
		this.name = name;
	}

	/**
	 * An item of a row: each value under its column's name, as text.
	 */
	public ItemNode(String name, RowValues row)
	{
		// This item ignores case; the loop stops at the shorter of the column and value lists, and
		// a null value sets no attribute.
		this(name);
		for (int i = 0; i < row.columns.length && i < row.values.size(); i++)
		{
			if (row.values.get(i) != null)
				setValue(row.columns[i].getColumnName(), row.values.get(i).toString());
		}
	}

	public ItemNode(String name)
	{
		this(false);
		this.name = name;
	}

	// ---- reading

	public String getValue(String name, boolean inherit)
	{
		// Only "name#n" with n of at least 1 takes this branch; with values x, y, z, "a#2" gives
		// y, while "a" and "a#" both give the last value, z.
		if (indexIn(name) > 0) {
			return valueAt(name, indexIn(name), inherit);
		}
		Vector<String> list = find(baseName(name), inherit);
		// A name that is found but has an empty list also reads as null.
		return list == null || list.size() == 0 ? null : list.lastElement();
	}

	public String getValue(String name) { return getValue(name, true); }
	public String get(String name) { return getValue(name, true); }
	public String getProperty(String name) { return getValue(name, true); }
	public String getAttribute(String name) { return getValue(name, true); }
	public String lookup(String name, boolean inherit) { return getValue(name, inherit); }
	public Vector<String> keys(String pattern, boolean inherit) { return getNames(pattern, inherit); }
	public Vector<String> values(String name, boolean inherit) { return getValues(name, inherit); }
	public void clearKey(String pattern) { remove(pattern); }
	public void reset() { clear(); }
	public void addAll(ItemNode other) { merge(other); }
	public static ItemNode copyItem(ItemNode item, boolean deep) { return copyOf(item, deep); }

	/** Replaces the values of the name; null removes it. */
	public void putVector(String name, Vector list) throws ExecException
	{
		if (list == null) {
			remove(name);
		} else {
			setValues(name, list);
		}
	}

	/** Names under these prefixes are not copied in by merge. */
	public void setIgnored(Vector prefixes) { this.ignored = prefixes; }
	public String findValue(String name, boolean inherit) { return getValue(name, inherit); }
	public String getText(String name, boolean inherit) { return getValue(name, inherit); }

	/**
	 * The index-th value of the name, counting from 1; null past the last one.
	 */
	public String getValueAt(String name, int index)
	{
		return valueAt(name, index, true);
	}

	public int getValueCount(String name)
	{
		// The count includes values found through the source, as getValue does.
		Vector<String> list = find(baseName(name), true);
		return list == null ? 0 : list.size();
	}

	public int countOf(String name) { return getValueCount(name); }

	/**
	 * A copy of all the values of the name, or null when it has none.
	 */
	public Vector<String> getValues(String name, boolean inherit)
	{
		Vector<String> list = find(baseName(name), inherit);
		// The list is copied, so a caller that changes it leaves this item unchanged.
		return list == null ? null : new Vector<String>(list);
	}

	/** A new item holding the attributes whose names match the pattern ("prefix:*", "*"). */
	public ItemNode select(String pattern, boolean inherit)
	{
		// The selection is case-insensitive whatever this item is, has no source, and holds copies
		// of the matched names, including inherited ones when inherit is set.
		ItemNode item = new ItemNode(name);
		for (String n : getNames(pattern, inherit)) {
			item.setValues(n, getValues(n, inherit));
		}
		return item;
	}

	// ---- names

	/**
	 * The names that match the pattern, in the order they were first set; with inherit, then the
	 * source's names not set here.
	 */
	public Vector<String> getNames(String pattern, boolean inherit)
	{
		Vector<String> result = new Vector<String>();
		// Result entries use the stored spelling, not the lower-cased key.
		for (String key : this.names.keySet()) {
			if (matches(pattern, key)) {
				result.add(this.names.get(key));
			}
		}
		if (inherit && this.source != null) {
			Vector<String> inherited = this.source.getNames(pattern, true);
			for (int i = 0; i < inherited.size(); i++) {
				// An inherited name is left out when this item has its own value under that key,
				// so each name appears once and the local value wins.
				if (!this.values.containsKey(key(inherited.elementAt(i)))) {
					result.add(inherited.elementAt(i));
				}
			}
		}
		return result;
	}

	public Vector<String> getNames(String pattern) { return getNames(pattern, true); }
	public Vector<String> findNames(String pattern) { return getNames(pattern, true); }
	public Vector<String> list(String pattern) { return getNames(pattern, true); }
	// With a pattern alone, getValues lists names: its caller reads them as key column names.
	public Vector<String> getValues(String pattern) { return getNames(pattern, true); }
	public Vector<String> getAttributes() { return getNames(null, true); }

	/**
	 * As getNames; "@" followed by a namespace URI selects the names whose prefix is bound to
	 * that URI.
	 */
	public Vector<String> getAttributeNames(String pattern, boolean inherit)
	{
		// Patterns without the leading "@", and null, are handled exactly as getNames handles
		// them.
		if (pattern == null || !pattern.startsWith("@")) {
			return getNames(pattern, inherit);
		}
		Vector<String> result = new Vector<String>();
		Vector<String> all = getNames(null, inherit);
		for (int i = 0; i < all.size(); i++) {
			int colon = all.elementAt(i).indexOf(':');
			// Only names with a prefix before a colon qualify; with xmlns:ds="urn:x" set, "@urn:x"
			// selects ds:name but not a bare name.
			if (colon > 0 && pattern.substring(1).equals(getNamespace(all.elementAt(i).substring(0, colon)))) {
				result.add(all.elementAt(i));
			}
		}
		return result;
	}

	/**
	 * The URI bound to a prefix by an "xmlns:prefix" attribute, or null.
	 */
	public String getNamespace(String prefix)
	{
		return getValue("xmlns:" + prefix, true);
	}

	/**
	 * Prefix to URI for every "xmlns:prefix" attribute; "xmlns" itself binds the empty prefix.
	 */
	public Hashtable<String, String> getNamespaces()
	{
		Hashtable<String, String> result = new Hashtable<String, String>();
		Vector<String> all = getNames("xmlns*", true);
		for (int i = 0; i < all.size(); i++) {
			String attribute = all.elementAt(i);
			// The "xmlns*" pattern also matches names such as "xmlnsx", so only "xmlns" itself and
			// "xmlns:..." are kept; "xmlns:ds" maps key ds, and "xmlns" maps the empty key.
			if (attribute.length() == 5 || attribute.charAt(5) == ':') {
				result.put(attribute.length() == 5 ? "" : attribute.substring(6), getValue(attribute, true));
			}
		}
		return result;
	}

	// ---- writing

	/**
	 * Replaces the values of the name with this one; a null value removes the name. A name
	 * ending in "#" adds the value instead.
	 */
	public void setValue(String name, String value)
	{
		// A trailing "#" appends the value even when it is null; only the replace path treats null
		// as removal.
		if (name.endsWith("#")) {
			addValue(name, value);
		} else if (value == null) {
			// remove treats the name as a pattern, so a null value for "ab*" removes every name
			// starting with ab.
			remove(name);
		} else {
			Vector<String> list = new Vector<String>();
			list.add(value);
			// The name is stored as given, so a later set under another case of the same key
			// changes the spelling that getNames returns.
			this.names.put(key(name), name);
			this.values.put(key(name), list);
		}
	}

	public void setAttribute(String name, String value) { setValue(name, value); }
	public void setProperty(String name, String value) { setValue(name, value); }
	public void set(String name, String value) { setValue(name, value); }
	public void put(String name, String value) { setValue(name, value); }
	public void setData(String name, String value) { setValue(name, value); }
	public void putValue(String name, String value) { setValue(name, value); }
	public void setSetting(String name, String value) { setValue(name, value); }
	public Vector<String> getSettingValues(String name, boolean inherit) { return getValues(name, inherit); }
	public int getCount(String name) { return getValueCount(name); }
	public void setSettings(ItemNode other, boolean backup) { merge(other); }

	/**
	 * Adds one more value under the name, after those it has.
	 */
	public void addValue(String name, String value)
	{
		// Both "ds:name#" and "ds:name#3" append to ds:name.
		String base = baseName(name);
		// Only the local map is consulted, so appending to a name held only by the source starts a
		// new local list, and that list then hides the source's values.
		Vector<String> list = this.values.get(key(base));
		if (list == null) {
			list = new Vector<String>();
			this.names.put(key(base), base);
			this.values.put(key(base), list);
		}
		list.add(value);
	}

	public void addAttribute(String name, String value) { addValue(name, value); }
	public void addProperty(String name, String value) { addValue(name, value); }
	public void add(String name, String value) { addValue(name, value); }
	public void append(String name, String value) { addValue(name, value); }

	/**
	 * Replaces the values of the name with these.
	 */
	public void setValues(String name, Vector<String> list)
		throws ExecException
	{
		// A name that is empty once its "#n" suffix is removed, such as "#2", is rejected along
		// with null.
		if (name == null || baseName(name).length() == 0) {
			throw new ExecException("setValues", "The attribute name was null or empty.");
		}
		this.names.put(key(baseName(name)), baseName(name));
		// The list is copied, so later changes to the caller's Vector do not reach this item.
		this.values.put(key(baseName(name)), new Vector<String>(list));
	}

	/**
	 * Removes every name that matches the pattern.
	 */
	public void remove(String pattern)
	{
		// Matching runs without inherit, so only local names are removed and a source value with
		// the same name still reads through afterwards.
		Vector<String> removed = getNames(pattern, false);
		for (int i = 0; i < removed.size(); i++) {
			this.names.remove(key(removed.elementAt(i)));
			this.values.remove(key(removed.elementAt(i)));
		}
	}

	public void removeMatching(String pattern) { remove(pattern); }

	/**
	 * Removes all attributes and child items; the name and text stay.
	 */
	public void clear()
	{
		// The source link is kept too, so inherited values still read after a clear.
		this.names.clear();
		this.values.clear();
		this.children.clear();
	}

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public ItemNode getOptions() { return this; }
	public void setProperty(String name) { setName(name); }
	public void setText(String text) { this.text = text; }
	public void put(String text) { setText(text); }

	public void setSource(ItemNode source)
	{
		this.source = source;
	}

	// ---- copies and children

	/**
	 * Makes this item's attributes those of the other item; deep also copies its children.
	 */
	public void copyFrom(ItemNode other, boolean deep)
	{
		// Existing attributes are dropped first, so names only this item had do not survive; this
		// item's ignored prefixes still apply through merge.
		clear();
		merge(other);
		if (deep) {
			for (int i = 0; i < other.children.size(); i++) {
				// Children are always copied deeply here, whatever deep says about the copy as a
				// whole.
				appendItem(other.children.elementAt(i), true);
			}
		}
	}

	/**
	 * Sets every attribute of the other item here, replacing the values of the names both have.
	 */
	public void merge(ItemNode other)
	{
		for (String key : other.names.keySet()) {
			if (ignored != null && ignoredName(other.names.get(key))) {
				continue;
			}
			// The key is computed with this item's case rule, since the other item may differ in
			// case sensitivity, and its list is copied so the two items never share a Vector.
			this.names.put(key(other.names.get(key)), other.names.get(key));
			this.values.put(key(other.names.get(key)), new Vector<String>(other.values.get(key)));
		}
	}

	private boolean ignoredName(String name)
	{
		for (int i = 0; i < ignored.size(); i++) {
			// Prefixes match without regard to case, so "DS:" also skips ds:name.
			if (name.toLowerCase().startsWith(((String) ignored.get(i)).toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public void appendItem(ItemNode item, boolean deep)
	{
		// A copy is stored, so later changes to the item passed in do not show here; addChildren
		// stores the item itself instead.
		this.children.add(copyOf(item, deep));
	}

	public void addChildren(ItemNode item)
	{
		this.children.add(item);
	}

	public static ItemNode copyOf(ItemNode item, boolean deep)
	{
		// The copy keeps the original's case rule, name, text and source, but not its ignored
		// prefixes, so copyFrom merges every attribute into it.
		ItemNode copy = new ItemNode(item.caseSensitive);
		copy.name = item.name;
		copy.text = item.text;
		copy.source = item.source;
		copy.copyFrom(item, deep);
		return copy;
	}

	public static ItemNode wrap(ItemNode item, boolean deep) { return copyOf(item, deep); }

	/**
	 * A new item that holds a copy of the given one as its only child.
	 */
	public static ItemNode wrapRoot(ItemNode item, boolean deep)
	{
		// The root has no name or attributes; its only content is the copied child.
		ItemNode root = new ItemNode(item.caseSensitive);
		root.appendItem(item, deep);
		return root;
	}

	// ---- names and patterns

	private Vector<String> find(String name, boolean inherit)
	{
		Vector<String> list = this.values.get(key(name));
		// Lookup order: the exact key, then for a name without a colon the qualified form from
		// Platform.qualifyName, then the source, which applies its own key rules in the same
		// order.
		if (list == null && name.indexOf(':') < 0) {
			// a name without a prefix also reads the value stored under the engine's own prefix
			list = this.values.get(key(Platform.qualifyName(name)));
		}
		if (list == null && inherit && this.source != null) {
			return this.source.find(name, true);
		}
		return list;
	}

	private String valueAt(String name, int index, boolean inherit)
	{
		Vector<String> list = find(baseName(name), inherit);
		// Indexes count from 1; 0, negative numbers or an index past the end give null rather than
		// an exception.
		return list == null || index < 1 || index > list.size() ? null : list.elementAt(index - 1);
	}

	private String key(String name)
	{
		return this.caseSensitive ? name : name.toLowerCase();
	}

	private boolean matches(String pattern, String key)
	{
		if (pattern == null || pattern.equals("*")) {
			return true;
		}
		if (pattern.endsWith("*")) {
			// Stored keys are already lower-cased on a case-insensitive item, so the prefix is
			// passed through key() too; "ODATA:*" then matches odata:top.
			return key.startsWith(key(pattern.substring(0, pattern.length() - 1)));
		}
		// The "#n" suffix of an exact pattern is dropped, so remove("a#2") removes every value of
		// a, not just the second.
		return key.equals(key(baseName(pattern)));
	}

	/**
	 * The name without a trailing "#" or "#n".
	 */
	private static String baseName(String name)
	{
		int hash = name.lastIndexOf('#');
		// The suffix is removed only when everything after the last "#" is digits; "a#b" stays as
		// it is.
		return hash >= 0 && indexIn(name) >= 0 ? name.substring(0, hash) : name;
	}

	/**
	 * n for "name#n", 0 for "name#", -1 for a name with no such suffix.
	 */
	private static int indexIn(String name)
	{
		int hash = name.lastIndexOf('#');
		if (hash < 0) {
			return -1;
		}
		for (int i = hash + 1; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i))) {
				return -1;
			}
		}
		// Leading zeros are accepted ("a#007" gives 7); a number beyond the int range makes
		// parseInt throw NumberFormatException.
		return hash + 1 == name.length() ? 0 : Integer.parseInt(name.substring(hash + 1));
	}
}
