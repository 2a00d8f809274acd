/*
 * A "*" column expression that also acts as a name pattern matching only the literal "*" and
 * reporting any value type.
 */
package CaltaRia;

public final class WildcardType extends ColumnExpression implements NamePattern {
	public WildcardType() {
		super("*");
	}

	public WildcardType(TableReference parent) {
		super(parent, "*");
	}

	@Override
	public boolean matches(String value) {
		return !Platform.isNullOrEmpty(value) ? value.equals("*") : false;
	}

	@Override
	public boolean isPattern() {
		return false;
	}

	@Override
	public ValueType getValueType() {
		return ValueType.any();
	}

	@Override
	public Object clone() {
        // The clone keeps the parent table reference before copying the remaining state.
        WildcardType clone = new WildcardType(this.table);
		clone.copyFrom(this);
		return clone;
	}
}
