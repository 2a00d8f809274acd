/*
 * Carries one planner finding, fixed at construction: whether an operator is correlated.
 */
package CaltaRia;

/**
 * What the planner found out about an operator.
 */
class PlanInfo
{
    private final boolean correlated;

    public PlanInfo(boolean correlated)
    {
        this.correlated = correlated;
    }

    /** Whether the operator names columns of an outer query */
    public boolean isCorrelated()
    {
        return correlated;
    }
}
