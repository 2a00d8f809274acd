/*
 * Reads a dotted name through the parser and places its parts at the right end of a three-slot
 * array.
 */
package CaltaRia;

import java.util.List;

/**
 * Reads [catalog.][schema.]name.
 */
final class NameParser
{
    /**
     * @return catalog, schema and name; the parts not written are null
     */
    public static String[] parseQualifiedName(SqlParser parser, StatementReader reader) throws Exception
    {
        List<String> parts = parser.parseNameParts();
        if (parts.size() > 3)
            throw parser.error("A name has at most three parts.");
        String[] name = new String[3];
        for (int i = 0; i < parts.size(); i++)
            name[3 - parts.size() + i] = parts.get(i);
        return name;
    }
}
