package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the @name parameters of a SQL template, and hands on the tokens of a response.
 */
final class QueryBinder
{
    /**
     * Puts the tokens of the type first, in their order, so that a loop over the list meets them
     * before the others.
     */
    public static void receive(int tokenType, List<Base> tokens)
    {
        ArrayList<Base> first = new ArrayList<Base>();
        for (Base token : tokens)
        {
            if (token.tokenType == tokenType)
                first.add(token);
        }
        tokens.removeAll(first);
        tokens.addAll(0, first);
    }

    /**
     * The template's SQL with each @name that the parameters give replaced by the parameter's
     * value as a literal (NULL for null, text quoted). A template the parser kept as written goes
     * as written.
     */
    public static String bind(SqlTemplate template, final ParameterList parameters) throws Exception
    {
        if (!(template.getStatement() instanceof SqlNode))
            return template.toSql();
        new BaseQueryRewriter()
        {
            @Override
            protected Expression rewriteExpression(Expression expression) throws Exception
            {
                if (expression instanceof ColumnExpression && ((ColumnExpression) expression).getValue() == null)
                {
                    for (Parameter parameter : parameters)
                    {
                        if (parameter.getName().equalsIgnoreCase(((ColumnExpression) expression).getName()))
                            return new Literal(parameter.getValue());
                    }
                }
                return super.rewriteExpression(expression);
            }
        }.rewrite((SqlNode) template.getStatement());
        return template.toSql();
    }
}
