package CaltaRia;

/**
 * A condition: a comparison, or conditions joined by AND or OR.
 */
abstract class Criterion extends Expression
{
}
