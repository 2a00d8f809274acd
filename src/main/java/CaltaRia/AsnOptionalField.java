/*
 * Tracks whether the element was given, with a tag that setTag may replace.
 */
package CaltaRia;

/**
 * An element that may be left out (tag 48 until set).
 */
class AsnOptionalField extends BinaryValue
{
	/**
	 * False until setPresent(true) is called.
	 */
	private boolean present;

	public AsnOptionalField()
	{
		tag = 48;
	}

	public boolean isPresent()
	{
		return present;
	}

	public void setPresent(boolean present)
	{
		this.present = present;
	}

	public void setTag(int tag)
	{
		this.tag = tag;
	}
}
