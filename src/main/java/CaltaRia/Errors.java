package CaltaRia;

/**
 * The error factory under the name commands use.
 */
final class Errors extends ErrorFactory
{
}
