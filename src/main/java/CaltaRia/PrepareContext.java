package CaltaRia;

/**
 * What an operator is prepared in before it is evaluated.
 */
interface PrepareContext
{
}
