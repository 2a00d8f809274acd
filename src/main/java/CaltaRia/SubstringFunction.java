/*
 * Formats a value as its substring from a zero-based start index, optionally limited to a length.
 * An empty source, a start at or past the end, or a length of zero gives an empty string.
 */
package CaltaRia;

public class SubstringFunction extends FormatterBase
{

    public SubstringFunction()
    {
    }

    public String getDescription()
    {
        return "<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' desc='Returns a substring of the attribute value; starts at the index specified by the parameter.'><ns prefix=String         name=http://www.formatter-vendor.example/formatters/string /><input name='index' desc='The zero-based index at which the substring starts.' required='true' /><input name='length' desc='The optional length of characters from the start index. A substring to the end of the string is returned if length is not specified.'/><output desc='The substring.'/></rsb:info>";
    }

    public String formatValue(String source, String arguments[])
        throws FeedException
    {
        // Only the index is required, and this check runs before the source is examined, so even
        // an empty source with no arguments throws.
        if(arguments.length < 1)
            throw new FeedException(Platform.nameOf(this), "You must set one parameter.");
        if(Platform.isNullOrEmpty(source))
            return "";
        int index = Platform.toInt(arguments[0], 0);
        // A negative index is clamped to 0, so the substring then starts at the beginning.
        if(index < 0)
            index = 0;
        if(index >= source.length())
            return "";
        int length = -1;
        // A missing or negative length means the rest of the string, and a length that runs past
        // the end is cut there; for example, "abcdef" with index 4 and length 5 gives "ef".
        if(arguments.length > 1)
            length = Platform.toInt(arguments[1], -1);
        if(length == 0)
            return "";
        if(length < 0)
            return source.substring(index);
        else
            return source.substring(index, Math.min(source.length(), index + length));
    }
}
