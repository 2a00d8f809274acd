/*
 * Each operator takes its id at construction from one counter shared by every subclass; subclasses
 * supply correlation, materialization, preparation and the plan column.
 */
package CaltaRia;

/**
 * An operator of a plan over an expression of the query: its plan information, and a number that
 * tells it apart from the others.
 */
abstract class BaseOperator implements PlanOperator, Node
{
    private static int lastId;
    private final PlanInfo info;
    private final int id;

    protected BaseOperator(CloneableValueWrapper source, PlanInfo info, String name, String label)
    {
        this.info = info;
        // The lock stops two operators built at the same time from taking the same id; the first
        // operator gets 1.
        synchronized (BaseOperator.class)
        {
            // Past Integer.MAX_VALUE the counter wraps around to negative ids.
            this.id = ++lastId;
        }
    }

    public PlanInfo getPlanInfo()
    {
        return info;
    }

    public int getId()
    {
        return id;
    }

    /** The schema of the operator's columns; a computed value has none */
    public String schemaName()
    {
        return "";
    }

    public abstract boolean isCorrelated();

    public abstract boolean isMaterialized();

    public abstract void prepare(PrepareContext context) throws Exception;

    protected abstract PlanOperator buildOperator() throws Exception;

    /** The column the operator's value makes */
    public abstract ColumnMetadata createPlan(int version, int fetchSize);
}
