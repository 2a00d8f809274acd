package CaltaRia;

/**
 * An operator as a plan runs it.
 */
interface PlanOperator extends Operator
{
}
