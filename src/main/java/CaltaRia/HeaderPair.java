/*
 * Cloneable name/value header entry backed by two TextValue holders; names lose a recognized
 * metadata prefix when assigned.
 */
package CaltaRia;

public class HeaderPair implements Cloneable {
	private TextValue name = new TextValue();
	private TextValue value = new TextValue();

	public HeaderPair() {
	}

	public HeaderPair(String inputName, String inputValue) {
		setName(inputName);
		setValue(inputValue);
	}

	public String getName() {
		return name.getValue();
	}

	public void setName(String n) {
		name.setValue(n);
		// At most one prefix is removed: "x-amz-meta-" is 11 characters and "x-goog-meta-" is 12,
		// so "x-amz-meta-owner" is stored as "owner".
		if (name.startsWith("x-amz-meta-")) {
			name.stripPrefix(11);
		} else if (name.startsWith("x-goog-meta-")) {
			name.stripPrefix(12);
		}
	}

	public String getValue() {
		return value.getValue();
	}

	public void setValue(String v) {
		value.setValue(v);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		HeaderPair h = (HeaderPair) super.clone();
		// Fresh holders are made so the clone shares no mutable TextValue with this pair.
		h.name = new TextValue();
		h.name.setValue(name.getValue());
		h.value = new TextValue();
		h.value.setValue(value.getValue());
		return h;
	}
}
