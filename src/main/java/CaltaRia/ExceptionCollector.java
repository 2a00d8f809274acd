/*
 * Walks view nodes and, for each node checkNode accepts, runs a fresh ExceptionVisitor over it
 * that adds what it finds to the list passed in.
 */
package CaltaRia;

import java.util.List;

final class ExceptionCollector extends BaseVisitor
{
    private List<Exception> exceptions;
    
    public ExceptionCollector(RewriteContext context, List<Exception> exceptions)
    {
        super(Mode.ConcatFlatten, context);
        this.exceptions = exceptions;
    }
    
    @Override
    protected void visitNode(ViewNode node)
    {
        ExceptionVisitor visitor = new ExceptionVisitor(null, exceptions);
        // The cast requires every accepted node to be an AsClause.
        visitor.visit((AsClause)node, context);
    }

    @Override
    protected boolean matchesNode(ViewNode node)
    {
        return checkNode(node);
    }
}
