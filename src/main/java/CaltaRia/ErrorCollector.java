/*
 * A walker over StrExprOrderBy expressions: accept defers to matches, and visit wraps each node in
 * a SqlTemplate and runs TemplateValidator on it.
 */
package CaltaRia;

import java.util.List;

// Validates each visited template and records failures instead of throwing them.
final class ErrorCollector extends ExpressionWalker
{
    /**
     * The caller's own list, which is appended to directly and not copied.
     */
    private List<Exception> errors;
    
    public ErrorCollector(final FunctionContext context, final List<Exception> errors) {
        super(ExpressionType.StrExprOrderBy, context);
        this.errors = errors;
    }
    
    @Override
    protected void visit(final SqlNode sink) {
        try {
            new TemplateValidator().validate(new SqlTemplate(sink));
        }
        catch (Exception e) {
            this.errors.add(e);
        }
    }
    
    @Override
    protected boolean accept(final SqlNode sink) {
        return this.matches(sink);
    }
}
