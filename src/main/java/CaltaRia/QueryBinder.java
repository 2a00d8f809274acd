/*
 * Holds two static helpers: receive reorders a token list in place, and bind builds a single EXEC
 * sp_executesql statement with every parameter inlined as a literal.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the @name parameters of a SQL template as parameters of sp_executesql, and hands on the
 * tokens of a response.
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
        // The reorder is stable: tokens A, B and C with types 1, 2 and 1, moved for type 1, become
        // A, C, B.
        tokens.removeAll(first);
        tokens.addAll(0, first);
    }

    /**
     * T-SQL that runs the template's SQL as written through sp_executesql, with the parameters as
     * its parameters: each declared nvarchar(4000), as the metadata's values are names, and
     * given as N'...' or NULL.
     */
    public static String bind(SqlTemplate template, ParameterList parameters)
    {
        StringBuilder declarations = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Parameter parameter : parameters)
        {
            // Declarations are joined with commas, and each value is appended after the
            // declaration string as ", name = literal".
            declarations.append(declarations.length() > 0 ? ", " : "").append(parameter.getName()).append(" nvarchar(4000)");
            values.append(", ").append(parameter.getName()).append(" = ").append(text(parameter.getValue()));
        }
        // For the SQL SELECT @a with @a = x, the result is EXEC sp_executesql N'SELECT @a', N'@a
        // nvarchar(4000)', @a = N'x'.
        return "EXEC sp_executesql " + text(template.getSql()) + ", " + text(declarations.toString()) + values;
    }

    /** The value as an N'...' literal, or NULL */
    private static String text(Object value)
    {
        // Single quotes are doubled, so it's becomes N'it''s'; toString supplies the text of
        // non-string values.
        return value == null ? "NULL" : "N'" + value.toString().replace("'", "''") + "'";
    }
}
