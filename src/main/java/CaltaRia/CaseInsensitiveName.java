/*
 * A name entry that matches a string against its name while ignoring letter case, for example "ID"
 * matches "id". It is never a pattern and reports no value type.
 */
package CaltaRia;

/**
 * <B>Name</B> entry that make case insensitive matches
 */
public class CaseInsensitiveName extends NameEntry implements NamePattern {

	private final String name;

	/**
	 * Constructor
	 * 
	 * @param value
	 */
	public CaseInsensitiveName(String value) {
		super(value, value);
		this.name = value;
	}

	@Override
	public Object clone() {
        // The clone is rebuilt from the stored name, then copyFrom brings over the remaining entry
        // state.
        CaseInsensitiveName clone = new CaseInsensitiveName(name);
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public boolean matches(String value) {
		// Null or empty input never matches.
		return !Platform.isNullOrEmpty(value) ? value.equalsIgnoreCase(getName()) : false;
	}

	@Override
	public boolean isPattern() {
		return false;
	}

	@Override
	public ValueType getValueType() {
		return null;
	}

}
