/*
 * Builds a JsonNode tree with a cursor. The open calls add a child under current and move into it,
 * end and endScope move back to the parent, addEntry attaches a property to current, and toString
 * serializes from current. current is null until the first open call, so the other calls need one
 * first.
 */
package CaltaRia;

/*package-private*/ class JsonBuilder {
	
	/**
	 * kind records the tree's shape: the first open call sets it, and openObject directly under an
	 * OBJECT-type root changes it to KIND_MIXED.
	 */
	public static int KIND_ARRAY = 0;
	public static int KIND_OBJECT = 1;
	public static int KIND_MIXED = 2;
	
	private String name = "";
	private int kind = KIND_OBJECT;
	private JsonNode current = null;
	private boolean atRoot = true;
	private boolean pretty = true;
	private boolean collapseEmpty = true;

	
	public JsonBuilder(String rootName, boolean pretty) {
		this(rootName, pretty, true);
	}
	
	public JsonBuilder(String rootName, boolean pretty, boolean collapseEmpty) {
		name = rootName;
		this.pretty = pretty;
		this.collapseEmpty = collapseEmpty;
	}
	
	public int getKind() {
		return kind;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isAtRoot() {
		return atRoot;
	}
	
	@Override
	public String toString() {
		StringBuilder writer = new StringBuilder();
		// Writes only current and what is below it, so callers return to the root first to get the
		// whole tree.
		current.write("", writer, pretty);
		// An empty tree renders as "[]" or "{}", which collapseEmpty turns into an empty string.
		if (collapseEmpty) {
			if (writer.length() == 2) {
				if ((writer.charAt(0) == '[') && (writer.charAt(1) == ']')) {
					return "";
				}
				if ((writer.charAt(0) == '{') && (writer.charAt(1) == '}')) {
					return "";
				}
			}	
		}
		return writer.toString();
	}
	
	public void finish() 
		throws ExecException {
		current.close();
	}
	
	public void openArray(String label)
		throws ExecException {
		if(current == null) {
			current = new JsonNode(JsonNodeType.OBJECT);
			kind =  KIND_OBJECT;
		} else {
			JsonNode next = new JsonNode(JsonNodeType.OBJECT);
			next.setParent(current);
			current.addChild(next);
			current = next;
		}
		current.setLabel(label);
		atRoot = false;
	}
	
	public void end()
		throws ExecException {
		if(current.getParent() != null) {
			current = current.getParent();
		} else {
			// At the root there is no parent to move to, so only atRoot is set.
			atRoot = true;
		}
	}
	
	public void openObject(String label)
		throws ExecException {
		if (current == null) {
			current = new JsonNode(JsonNodeType.ARRAY);
			kind = KIND_ARRAY;
		} else {
			if (current.getParent() == null && current.getType()==JsonNodeType.OBJECT) {
				kind = KIND_MIXED;
			}
			JsonNode next = new JsonNode(JsonNodeType.ARRAY);
			next.setParent(current);
			current.addChild(next);
			current = next;
		}
		current.setLabel(label);
		atRoot = false;
	}
	
	public void endScope()
		throws ExecException {
		if(current.getParent() != null) {
			current = current.getParent();
		} else {
			atRoot = true;
		}
	}
	
	public void addEntry(String label, String value)
			throws ExecException {
		JsonNode entry = new JsonNode(JsonNodeType.PROPERTY, label, value);
		current.addChild(entry);
	}
}
