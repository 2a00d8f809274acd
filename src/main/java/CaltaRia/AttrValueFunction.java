/*
 * Formatter that reads its input as a boolean and returns one of two strings, "true" and "false"
 * by default. getDescription builds the info markup under the name Platform gives this formatter,
 * and formatValue does the mapping.
 */
package CaltaRia;

public class AttrValueFunction extends FormatterBase {
	public AttrValueFunction() {
	}

	@Override
	public String getDescription() {
		return new StringBuilder().append("<rsb:info title='[rss:attr | ").append(Platform.formatterName(this))
				.append("([iftrue][, iffalse])]' desc='Checks the attribute value and returns true (or iftrue) if true and false (or iffalse) if false.'>")

				.append("<ns prefix=String         name=http://www.formatters.example/formatters/string />")

				.append("<input name='iftrue' desc='The optional value returned if the attribute value is true.' default= 'true' />")
				.append("<input name='iffalse' desc='The optional value returned if the attribute value is false.' default= 'false' />")

				.append("<output desc='The string true/false or iftrue/iffalse as described.'/>").append("</rsb:info>")

				.toString();
	}

	@Override
	public String formatValue(String value, String[] args) throws FeedException {
		String trueValue = "true";
		String falseValue = "false";

		// Args are positional: args[0] replaces the true result and args[1] the false one, and any
		// further args are ignored.
		if (args.length > 0) {
			trueValue = args[0];
		}
		if (args.length > 1) {
			falseValue = args[1];
		}

		boolean bValue = false;
		// Any Throwable from the conversion returns the false result instead of propagating; the
		// second argument is the default handed to the conversion.
		try {
			bValue = Platform.toBoolean(value, false);
		} catch (Throwable e) {
			return falseValue;
		}

		return bValue ? trueValue : falseValue;
	}
}
