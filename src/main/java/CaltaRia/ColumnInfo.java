/*
 * Column metadata that keeps its own type name and comment on top of what ColumnMetadata holds,
 * plus factories that rebuild one from existing metadata with some fields replaced. Every
 * constructor and factory ends in the first constructor, which stores typeName and comment here
 * and passes everything else to the superclass.
 */
package CaltaRia;

import java.util.List;

public class ColumnInfo
  extends ColumnMetadata
{
  /**
   * Stored here and returned by getTypeName.
   */
  private String typeName;
  private String comment;
  
  public ColumnInfo(int ordinalPosition, String catalog, String schema, String table, String typeName, String columnName, String comment, int dataType, int precision, int scale, int nullable, int isReadOnly, boolean isRowId, boolean isUnique, boolean isIndexed, boolean isKey, boolean isSearchable, boolean isLob, boolean isNumeric, String description, String defaultValue, List<String> enumList)
  {
    super(ordinalPosition, catalog, schema, table, columnName, dataType, precision, scale, nullable, isReadOnly, isRowId, isUnique, isIndexed, isKey, isSearchable, isLob, isNumeric, description, defaultValue, enumList);
    this.typeName = typeName;
    this.comment = comment;
  }
  
  /**
   * A column of a result: its table given by catalog, schema and table (and again as base table),
   * its name (and again as label), type and sizes, and IsUnsigned among its tags; the nullable
   * and read-only flags set nullable and readOnly.
   */
  public ColumnInfo(int ordinalPosition, String catalog, String schema, String table, String baseTable, String columnName, String label, int dataType, int radix, String typeName, int columnSize, int decimalDigits, boolean autoIncrement, boolean caseSensitive, boolean searchable, boolean nullable, boolean readOnly, boolean writable, boolean currency, String comment, String caption, List<String> tags)
  {
    // Maps columnSize to precision, decimalDigits to scale, the nullable and readOnly booleans to
    // 1 or 0, caption to description and tags to the enum list. baseTable, label, radix,
    // autoIncrement, caseSensitive, writable and currency are not passed on. rowId, unique,
    // indexed, key, lob and numeric are all false, and the default value is null.
    this(ordinalPosition, catalog, schema, table, typeName, columnName, comment, dataType, columnSize, decimalDigits, nullable ? 1 : 0, readOnly ? 1 : 0, false, false, false, false, searchable, false, false, caption, null, tags);
  }

  /**
   * Copies every property of columnMetadata except ordinal, name, type and size, which come from
   * the arguments.
   */
  public static ColumnInfo withOverrides(int ordinal, String column, int dataType, String typeName, int columnSize, ColumnMetadata columnMetadata)
  {
    // The type name comes from the argument. Scale, nullability, flags, description and default
    // come from columnMetadata, and the enum list is rebuilt through ColumnUtils.toKeyValueList.
    return new ColumnInfo(ordinal, columnMetadata.getCatalog(), columnMetadata.getSchema(), columnMetadata.getTable(), typeName, column, columnMetadata.getComment(), dataType, columnSize, columnMetadata.getScale(), columnMetadata.getNullable(), columnMetadata.getReadOnly(), columnMetadata.isRowId(), columnMetadata.isUnique(), columnMetadata.isIndexed(), columnMetadata.isKey(), columnMetadata.isSearchable(), columnMetadata.isLob(), columnMetadata.isNumeric(), columnMetadata.getDescription(), columnMetadata.getDefaultValue(), ColumnUtils.toKeyValueList(columnMetadata));
  }

  @Override
  public String getTypeName()
  {
    return this.typeName;
  }
  
  @Override
  public String getComment()
  {
    return this.comment;
  }
  
  public static ColumnInfo withOverrides(int ordinal, String table, String typeName, String column, String comment, ColumnMetadata columnMetadata)
  {
    // Replaces table, type name, column name and comment, and keeps columnMetadata's catalog,
    // schema, data type, precision, scale and flags.
    return new ColumnInfo(ordinal, columnMetadata.getCatalog(), columnMetadata.getSchema(), table, typeName, column, comment, columnMetadata.getDataType(), columnMetadata.getPrecision(), columnMetadata.getScale(), columnMetadata.getNullable(), columnMetadata.getReadOnly(), columnMetadata.isRowId(), columnMetadata.isUnique(), columnMetadata.isIndexed(), columnMetadata.isKey(), columnMetadata.isSearchable(), columnMetadata.isLob(), columnMetadata.isNumeric(), columnMetadata.getDescription(), columnMetadata.getDefaultValue(), ColumnUtils.toKeyValueList(columnMetadata));
  }
  
  @Override
  public ColumnMetadata clone()
  {
    // Rebuilds from this object's own fields, so the copy keeps the same type name and comment.
    return new ColumnInfo(ordinalPosition, catalog, schema, table, typeName, columnName, comment, dataType, precision, scale, nullable, readOnly, isRowId(), isUnique(), isIndexed(), isKey(), isSearchable(), isLob(), isNumeric(), description, defaultValue, enumList);
  }
}
