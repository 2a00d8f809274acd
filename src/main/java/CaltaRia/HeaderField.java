package CaltaRia;

/**
 * An HPACK header table entry: a NameValuePair. Entries compare by identity, so removing one entry
 * from the table never removes another with the same name and value.
 */
class HeaderField extends NameValuePair
{
	public HeaderField(String name, String value)
	{
		super(name, value);
	}
}
