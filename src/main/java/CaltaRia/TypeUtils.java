/*
 * Static helpers for SQL type text. parseType reads a type name and its parenthesized numbers from
 * a SqlParser into a TypeInfo, and formatType writes a name and sizes back as text.
 * formatExpression writes a function call, giving NEGATE a form of its own.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes SQL type names.
 */
final class TypeUtils
{
    /** name [(n [, m])]; MAX stands for -1 */
    public static TypeInfo parseType(SqlParser parser, StatementReader reader) throws Exception
    {
        String name = parser.nextName().text;
        List<Integer> params = new ArrayList<Integer>();
        // Without a "(" after the name the parameter list stays empty, so "INT" gives a TypeInfo
        // with no parameters.
        if (parser.peek().is("("))
        {
            do
            {
                // This consumes the "(" on the first pass and each "," after it: "DECIMAL(10, 2)"
                // yields 10 and 2 and "VARCHAR(MAX)" yields -1. Any other non-numeric token throws
                // NumberFormatException from parseInt.
                parser.next();
                SqlToken token = parser.next();
                params.add(token.is("MAX") ? -1 : Integer.parseInt(token.text));
            } while (parser.peek().is(","));
            parser.expect(")");
        }
        int[] values = new int[params.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = params.get(i);
        return new TypeInfo(name, values);
    }

    /** NAME, NAME(p) or NAME(p,s): a precision of 0 or less is not written, nor a scale of 0 or less */
    public static String formatType(String name, int precision, int scale)
    {
        // Precision -1 is the one non-positive value that is written, as MAX:
        // formatType("varchar", -1, 0) gives "varchar(MAX)". A precision of 0 or -2 gives only the
        // name, and the scale is dropped with it.
        if (precision == 0 || precision < -1)
            return name;
        String p = precision == -1 ? "MAX" : String.valueOf(precision);
        // formatType("decimal", 10, 2) gives "decimal(10,2)"; with a scale of 0 it gives
        // "decimal(10)".
        return scale > 0 ? name + "(" + p + "," + scale + ")" : name + "(" + p + ")";
    }

    /** NEGATE(x) as -(x); any other call as the renderer writes it */
    public static String formatExpression(FunctionCall call, ExpressionRenderer renderer)
    {
        if (Platform.equalsIgnoreCase(call.getName(), "NEGATE") && call.getArguments().size() == 1)
            return "-(" + renderer.render(call.getArguments().get(0)) + ")";
        return renderer.render(call);
    }
}
