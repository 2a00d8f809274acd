/*
 * Each step is linked to its next step at construction, so the order of the chain is fixed when
 * the steps are built.
 */
package CaltaRia;

/**
 * A step of a chain that rewrites a parsed statement and hands it on to the next step.
 */
abstract class BaseTransformer
{
    protected final BaseTransformer next;
    /** Where a step logs the errors it passes over, under logSource; none unless set */
    protected ConnectionSettings logger;
    protected String logSource;

    protected BaseTransformer(BaseTransformer next)
    {
        this.next = next;
    }

    /** The statement as this step and the steps after it leave it */
    public abstract SqlTemplate transform(SqlTemplate template);
}
