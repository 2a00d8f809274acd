/*
 * Gives one java.sql.Types code per argument of a call, OTHER by default. Only a two-argument CAST
 * whose second argument is a Literal changes the first entry, to TIMESTAMP, DATE or TIME according
 * to the target type name.
 */
package CaltaRia;

import java.sql.Types;

/**
 * The java.sql.Types a function's arguments are converted to, where the call tells them: for
 * CAST(x AS type), the first argument's is that of the type.
 */
final class TypeResolver
{
    public static int[] getArgumentTypes(FunctionCall call)
    {
        int[] types = new int[call.getArguments().size()];
        java.util.Arrays.fill(types, Types.OTHER);
        if (Platform.namesEqual("CAST", call.getName()) && types.length == 2 && call.getArguments().get(1) instanceof Literal)
        {
            // The target text is upper-cased, then cut at the first parenthesis together with any
            // whitespace before it, so "datetime2 (7)" is compared as DATETIME2.
            String type = ((Literal) call.getArguments().get(1)).getValue().toUpperCase().replaceAll("\\s*\\(.*", "");
            if (type.equals("DATETIME") || type.equals("DATETIME2") || type.equals("SMALLDATETIME") || type.equals("TIMESTAMP"))
                types[0] = Types.TIMESTAMP;
            else if (type.equals("DATE"))
                types[0] = Types.DATE;
            else if (type.equals("TIME"))
                types[0] = Types.TIME;
        }
        return types;
    }
}
