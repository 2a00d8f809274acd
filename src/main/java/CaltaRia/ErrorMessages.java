package CaltaRia;

/**
 * The error factory under the name the cursor and metadata code use.
 */
public class ErrorMessages extends ErrorFactory
{
}
