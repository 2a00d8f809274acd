/*
 * A single-method interface that maps a prefix and a message pattern to the text to show.
 */
package CaltaRia;

/**
 * Translates a message pattern into the language of the prefix; a translator without one returns
 * the message as it is.
 */
public interface Translator
{
	String translate(String prefix, String message);
}
