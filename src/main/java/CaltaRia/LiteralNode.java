package CaltaRia;

/**
 * has necessary implementation to support cloning
 */
public final class LiteralNode extends AbstractNode implements ExprNode {
	private final CloneableValueWrapper source;
	private final boolean editable;

	/**
	 * Create a new unnamed LiteralNode using the provided content.
	 * 
	 * @param source
	 *            The value source wrapped by this node.
	 */
	public LiteralNode(CloneableValueWrapper source) {
		// An unnamed node is never editable.
		super(null, null);
		this.source = source;

		this.editable = false;
	}
	
	/**
	 * Create a new LiteralNode using the provided content.
	 * 
	 * @param name
	 *            The name of the node.
	 * @param editable
	 *            Whether the node is editable.
	 * @param source
	 *            The value source wrapped by this node.
	 */
	public LiteralNode(String name, boolean editable, CloneableValueWrapper source) {
		// The name is passed to the base class as both of its first two arguments.
		super(name, name);
		this.source = source;

		this.editable = editable;
	}
	
	/**
	 * Named nodes default to editable, unlike the unnamed constructor.
	 */
	public LiteralNode(String name, CloneableValueWrapper source) {
		this(name, true, source);
	}

	/**
	 * Retrieve a ValueSource from this node.
	 * 
	 * @return The constant value source
	 */
	@Override
	public Expression getSource() {
		return this.source;
	}

	/**
	 * Creates a copy of this node that shares the same value source.
	 * 
	 * @return a clone of this instance.
	 */
	@Override
	public Object clone() {
		// The clone wraps the same source object. copyFrom then copies the base-class state after
		// construction.
		final LiteralNode copy = new LiteralNode(this.getName(), this.editable, this.source);
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * A literal accepts no value and is never required.
	 */
	@Override
	public boolean accepts(String value) {
		return false;
	}

	@Override
	public boolean isRequired() {
		return false;
	}

	@Override
	public ValueKind getType() {
		return ValueKind.defaultKind();
	}

	@Override
	public boolean isEditable() {
		return editable;
	}
}
