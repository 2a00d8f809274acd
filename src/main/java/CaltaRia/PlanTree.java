/*
 * Nests a plan node type whose Kind enum has no constants.
 */
package CaltaRia;

/**
 * A query plan's tree.
 */
class PlanTree
{
    static class Node
    {
        /** The kinds of plan nodes */
        enum Kind
        {
        }
    }
}
