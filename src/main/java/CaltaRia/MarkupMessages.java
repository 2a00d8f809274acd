package CaltaRia;

import java.util.Hashtable;

/**
 * Messages for JSON and XML markup errors
 */
public class MarkupMessages implements Translator {

	/**
	 * {0} is replaced with the first format parameter.
	 */
	public static final String INVALID_JSON_MESSAGE = "Invalid JSON markup. Expected json, but instead found [{0}].";
	public static final String INVALID_XML_MESSAGE = "Invalid XML markup. Expected xml, but instead found [{0}].";
	public static final String JSON_PARSE_ERROR = "{0} Expected json, but could not parse the response.";
	public static final String XML_PARSE_ERROR = "{0} Expected xml, but could not parse the response.";

	/**
	 * Shared instance
	 */
	public static MarkupMessages INSTANCE = new MarkupMessages();
	private Hashtable<String, String> cache = null;

	/**
	 * Constructor
	 */
	protected MarkupMessages() {
		cache = new Hashtable<String, String>();
	}

	/**
	 * Only the default language consults the cache; any other prefix, or a missing or empty entry,
	 * returns the message unchanged.
	 */
	@Override
	public String translate(String prefix, String message) {
		String translation = message;
		if (prefix.equals(MessageFormatter.DEFAULT_LANGUAGE)) {
			String v = cache.get(message);
			if (!Platform.isNullOrEmpty(v)) {
				translation = v;
			}
		}

		return translation;
	}

	/**
	 * Formats a translated message
	 * 
	 * @param message
	 *            the message pattern
	 * @param parameters
	 *            the values inserted into the pattern
	 * @return the formatted message
	 */
	public static String format(String message, Object... parameters) {
		// INSTANCE is the translator for every formatted message.
		return MessageFormatter.format(INSTANCE, message, parameters);
	}

	/**
	 * Generates a {@link FeedException} with the given message
	 * 
	 * @param message
	 *            the message pattern
	 * @param code
	 *            the error code
	 * @param parameters
	 *            the values inserted into the pattern
	 * @return the exception
	 */
	public static FeedException formatError(String message, String code, Object... parameters) {
		return MessageFormatter.formatException(INSTANCE, message, code, parameters);
	}

}
