/*
 * Maps a loose type name to a java.sql.Types code and fills the wide ColumnMetadata constructor
 * from the flags given.
 */
package CaltaRia;

import java.sql.Types;
import java.util.List;

/**
 * Builds column descriptions from a type name and a size given as text.
 */
class ColumnFactory
{
    public static ColumnMetadata createColumn(String catalog, String schema, String table, String name, String size, int ordinal, String typeName,
        boolean isKey, boolean nullable, String defaultValue, String description, String format, String label, boolean readOnly,
        List<String> enumList, boolean isLob)
    {
        // The match is case-insensitive: "Int" gives INTEGER and "double" gives DOUBLE, while
        // unknown names become OTHER.
        int dataType = typeName.equalsIgnoreCase("string") ? Types.VARCHAR : typeName.equalsIgnoreCase("int") ? Types.INTEGER
            : typeName.equalsIgnoreCase("double") ? Types.DOUBLE : typeName.equalsIgnoreCase("datetime") ? Types.TIMESTAMP : Types.OTHER;
        // Scale is always 0 and only INTEGER and DOUBLE count as numeric; every column is
        // searchable, and none is a row id, unique or indexed.
        return new ColumnMetadata(ordinal, catalog, schema, table, name, dataType, Platform.toInt(size, 0), 0,
            nullable ? 1 : 0, readOnly ? 1 : 0, false, false, false, isKey, true, isLob, dataType == Types.INTEGER || dataType == Types.DOUBLE,
            description, defaultValue, enumList);
    }
}
