package CaltaRia;

/**
 * The error factory under the name the token reader uses.
 */
public class ParseErrors extends ErrorFactory
{
}
