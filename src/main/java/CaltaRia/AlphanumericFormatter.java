/*
 * Formatter that reduces a string to its ASCII letters and digits. The arguments are not read, and
 * getDescription supplies the help markup.
 */
package CaltaRia;

public class AlphanumericFormatter extends FormatterBase
{

	@Override
	public String getDescription()
	{
		return "<rsb:info title='[rss:attr | " + Platform.formatterName(this) + "()]' desc='Returns only the alphanumeric characters in a string.'>" + 
			"<ns prefix=String         name=http://www.vendor.example/formatters/string />" + 
			"<output desc='An alphanumeric string.'/>" + 
			"</rsb:info>";
	}

	@Override
	public String formatValue(String input, String[] arguments)
		throws ExecException
	{
		String output = "";
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char c = chars[i];
			// Only the ASCII ranges pass, so accented letters and non-ASCII digits are dropped:
			// "a-1 É!b" yields "a1b", and empty input yields "".
			if ((((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))))
			{
				output = output + c;
			}
		}
		return output;
	}
}
