/*
 * Holds the two operands of a comparison and a three-valued result that starts UNKNOWN and is set
 * from outside once known. prepare checks that setOperands has run, and getRows exposes whatever
 * result is current as a one-row, one-column source, so reading rows before setResult yields the
 * UNKNOWN value. Subclasses supply evaluate and evaluateAgain.
 */
package CaltaRia;

import java.util.Vector;

/**
 * A condition node on a comparison: its two operands, and its result once it is known without
 * the rows. It describes itself as one BOOLEAN column, its one row the result.
 */
abstract class PredicateNode extends AbstractFeedSource
{
    private Operand leftOperand;
    private Operand rightOperand;
    /**
     * UNKNOWN until setResult is called; getRows reads it on each call, so a later setResult
     * changes the next row source built.
     */
    private BooleanResult result = BooleanResult.UNKNOWN;

    protected PredicateNode(String scope, ConditionNode parent, SqlComparison source)
    {
        super(scope, parent, source);
    }

    /** The comparison the node stands for */
    public FeedDataSource getSourceNode()
    {
        return getDataSource();
    }

    public void setOperands(Operand left, Operand right)
    {
        this.leftOperand = left;
        this.rightOperand = right;
    }

    public Operand getLeftOperand()
    {
        return leftOperand;
    }

    public Operand getRightOperand()
    {
        return rightOperand;
    }

    public void setResult(BooleanResult result)
    {
        this.result = result;
    }

    public BooleanResult getResult()
    {
        return result;
    }

    /** Whether the state of a clause says it is left to the driver */
    protected boolean isClauseExcluded(Boolean state)
    {
        // Only TRUE counts; FALSE and null both return false.
        return Boolean.TRUE.equals(state);
    }

    public void prepare(ExecutionContext context) throws Exception
    {
        // setOperands must run before prepare; a missing operand on either side fails here, with
        // the node's caption in the message.
        if (leftOperand == null || rightOperand == null)
            throw ErrorFactory.create("Query", "The comparison {0} has no operands.", new Object[] { getCaption() });
    }

    public boolean isForceMatch()
    {
        return false;
    }

    public boolean hasSubquery()
    {
        return false;
    }

    @Override
    public RowSource getRows()
    {
        // A new single-value row on every call, taken from result as it stands at that moment.
        Vector rows = new Vector();
        rows.add(new Object[] { result.getValue() });
        return new SourceBuilder(null, null).withColumns(new ColumnMetadata[] { createColumn(1, 1) }, rows).build();
    }

    protected abstract SqlValue evaluate(SqlValue left, SqlValue right);

    protected abstract SqlValue evaluateAgain(SqlValue left, SqlValue right);
}
