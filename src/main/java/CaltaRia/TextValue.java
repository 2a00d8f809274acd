package CaltaRia;

/**
 * A mutable string.
 */
class TextValue
{
	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean startsWith(String prefix)
	{
		return value != null && value.startsWith(prefix);
	}

	/**
	 * Drops the first count characters.
	 */
	public void stripPrefix(int count)
	{
		value = value.substring(count);
	}
}
