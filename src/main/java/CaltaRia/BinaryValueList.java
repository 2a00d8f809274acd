package CaltaRia;

/*package-private*/ class BinaryValueList extends ValueList {
	/**
	 * Throws ClassCastException if the item at index is not a byte array.
	 */
	public byte[] getBytes(int index) {
		return (byte[])items.get(index);
	}
}
