/*
 * Parses a setting text once in the constructor into a name, an optional value and an optional
 * index, then offers typed readers. Several readers are aliases of others; only rawValue and
 * stringValue keep the value untrimmed.
 */
package CaltaRia;

/**
 * One read or write of a named setting: "name=value" writes, a name alone reads. "name[index]"
 * addresses one item, such as a channel.
 */
class ConfigSetting
{
	private String name;
	private String value;
	private String index = "";

	public ConfigSetting(String text)
	{
		// Only the first '=' splits, so "Port[2]= 80" gives name "Port", index "2" and raw value "
		// 80"; "name=" writes the empty string rather than reading.
		int equals = text.indexOf('=');
		name = (equals < 0 ? text : text.substring(0, equals)).trim();
		value = equals < 0 ? null : text.substring(equals + 1);
		int open = name.indexOf('[');
		// open > 0 keeps a name that starts with '[' whole; "x[]" gives index "".
		if (open > 0 && name.endsWith("]")) {
			index = name.substring(open + 1, name.length() - 1);
			name = name.substring(0, open);
		}
	}

	public boolean is(String settingName)
	{
		return name.equalsIgnoreCase(settingName);
	}

	public boolean matches(String settingName)
	{
		return is(settingName);
	}

	public boolean isGet()
	{
		return value == null;
	}

	public boolean isQuery()
	{
		return isGet();
	}

	public String getRawValue()
	{
		return value;
	}

	public String getValue()
	{
		return value == null ? "" : value.trim();
	}

	public String getTextValue()
	{
		return getValue();
	}

	public boolean getBoolean()
	{
		return getValue().equalsIgnoreCase("true");
	}

	public int getInt()
	{
		// The long is narrowed, so values outside the int range lose their high bits.
		return (int) getLong();
	}

	public long getLong()
	{
		return ByteArrays.parseLong(getValue());
	}

	// the value as given, with its spaces and control characters (a raw SFTP packet keeps its type byte)
	public String stringValue()
	{
		return rawValue();
	}

	public String rawValue()
	{
		return value == null ? "" : value;
	}

	public boolean boolValue()
	{
		return getBoolean();
	}

	public int intValue()
	{
		return getInt();
	}

	public long longValue()
	{
		return getLong();
	}

	public String getIndex()
	{
		return index;
	}
}
