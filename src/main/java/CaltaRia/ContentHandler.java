package CaltaRia;

/**
 * Implementors must also fulfil the SshUserHandler contract that this interface extends.
 */
public abstract interface ContentHandler extends SshUserHandler
{
	public abstract void putString(int lineNumber, String property);

	public abstract void putQualified(String property, int prefixLen, String lineNumber);

	public abstract void putLabel(int start, String label);

	public abstract void putTag(int lineNumber, String restOfLine);

	public abstract void putName(String name);

	public abstract void putBytes(String bytes, byte[] prefix);

	public abstract void putBytesWithFlags(String byteIndex, String suffix, byte[] offset, boolean[] length);

	public abstract void removeName(String name);

	public abstract void updateBytes(String name, String openTag, byte[] lineNumber, boolean[] restOfLine);

	public abstract void addBytes(String name, String openTag, byte[] lineNumber);

	public abstract void removeKey(String prefix);

	public abstract void clearKey(String prefix);
}
