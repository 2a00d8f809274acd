/*
 * Translates a pattern into the default language, then fills its numbered placeholders through
 * ErrorFactory. formatException wraps the resulting text in a FeedException with the given code.
 */
package CaltaRia;

/**
 * Formats a message pattern ({0}, {1}...) after its translator has put it into the default
 * language.
 */
public class MessageFormatter
{
	public static final String DEFAULT_LANGUAGE = "en";

	public static String format(Translator translator, String message, Object... parameters)
	{
		return ErrorFactory.format(translator.translate(DEFAULT_LANGUAGE, message), parameters);
	}

	public static FeedException formatException(Translator translator, String message, String code, Object... parameters)
	{
		return new FeedException(code, format(translator, message, parameters));
	}
}
