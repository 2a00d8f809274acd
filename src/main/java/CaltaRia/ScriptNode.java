/*
 * Builds a tree of script elements: the constructor links each new node into its parent's children
 * and copies the source's path text and working directory into settings, and setKeyword fans one
 * keyword object out to five fields that different readers use. Attributes are found by name
 * without regard to case, and getRoot follows parent links upward. addNode re-parents a child
 * without taking it out of a former parent's list, and removeChild drops it from the list but
 * leaves its parent link as it was.
 */
package CaltaRia;

import java.util.Vector;

/**
 * One element of a parsed script: its tag name, attributes, children and the keyword made for
 * it. The keyword is stored under each name the keyword classes read it by (content, handler,
 * executable, element, keywordHandler).
 */
public class ScriptNode
{
	/** The script file an element comes from. */
	public static class Source
	{
		public String fileName;
		public String workingDirectory;
		public String pathText;
	}

	/** Where a keyword resolves operation names. */
	public static class Settings
	{
		public String namespace;
		public String basePath;
	}

	/**
	 * Holds Attribute objects; getAttribute casts each entry, so any other kind of object stored
	 * here makes it throw ClassCastException.
	 */
	public Vector attributes = new Vector();
	public Object content, handler, executable, element, keywordHandler;
	public Source location, script, meta;
	public Settings settings = new Settings();
	public int sourceLine, position, lineNumber;
	public int scope = 1;
	public String text;

	private String name;
	private ScriptNode parent;
	private Vector children = new Vector();

	public ScriptNode(String name, ScriptNode parent, Source source, int line)
	{
		this.name = name;
		this.parent = parent;
		// All three fields refer to the same Source object, so a change made through one is seen
		// through the others.
		this.location = this.script = this.meta = source;
		this.sourceLine = this.position = this.lineNumber = line;
		// With a null source, basePath and namespace both stay null.
		this.settings.basePath = source == null ? null : source.pathText;
		this.settings.namespace = source == null ? null : source.workingDirectory;
		if (parent != null) {
			// Only a node made with a parent is added to a children list; a root is reached only
			// through its own reference.
			parent.children.add(this);
		}
	}

	public void setKeyword(Object keyword)
	{
		this.content = this.handler = this.executable = this.element = this.keywordHandler = keyword;
	}

	public String getName() { return name; }
	public String getTagName() { return name; }
	public String getDisplayName() { return name; }
	public String getQualifiedName() { return name; }
	public ScriptNode getParent() { return parent; }
	public Vector getChildren() { return children; }

	public ScriptNode getRoot()
	{
		ScriptNode node = this;
		while (node.parent != null) {
			node = node.parent;
		}
		return node;
	}

	public String getAttribute(String attrName)
	{
		for (int i = 0; i < attributes.size(); i++) {
			Attribute a = (Attribute) attributes.get(i);
			// "Name" and "name" match; when two attributes share a name, the first one added wins.
			if (a.getName().equalsIgnoreCase(attrName)) {
				return a.getValue();
			}
		}
		return null;
	}

	public void addNode(ScriptNode child) { child.parent = this; children.add(child); }
	public void attachChild(ScriptNode child) { addNode(child); }

	/** Takes a child out, so that the parent keyword runs it itself (catch, else, finally...). */
	public void removeChild(ScriptNode child) { children.remove(child); }
	public void detach(ScriptNode child) { removeChild(child); }
	public void detachChild(ScriptNode child) { removeChild(child); }
}
