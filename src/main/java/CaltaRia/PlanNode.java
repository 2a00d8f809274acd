package CaltaRia;

/**
 * A node of a query plan.
 */
interface PlanNode
{
}
