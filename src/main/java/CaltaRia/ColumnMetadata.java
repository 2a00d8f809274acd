package CaltaRia;

import java.util.List;

/**
 * Describes one column of a result or a table, with its java.sql.Types type and
 * java.sql.ResultSetMetaData nullability.
 */
public class ColumnMetadata implements Cloneable, ColumnDef
{
  protected int ordinalPosition;
  protected String catalog;
  protected String schema;
  protected String table;
  protected String columnName;
  protected int dataType;
  protected int precision;
  protected int scale;
  protected int nullable;
  protected int readOnly;
  private boolean rowId;
  private boolean unique;
  private boolean indexed;
  private boolean key;
  private boolean searchable;
  private boolean lob;
  private boolean numeric;
  protected String description;
  protected String defaultValue;
  protected List<String> enumList;

  public ColumnMetadata(int ordinalPosition, String catalog, String schema, String table, String columnName, int dataType, int precision, int scale, int nullable, int readOnly, boolean isRowId, boolean isUnique, boolean isIndexed, boolean isKey, boolean isSearchable, boolean isLob, boolean isNumeric, String description, String defaultValue, List<String> enumList)
  {
    this.ordinalPosition = ordinalPosition;
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
    this.columnName = columnName;
    this.dataType = dataType;
    this.precision = precision;
    this.scale = scale;
    this.nullable = nullable;
    this.readOnly = readOnly;
    this.rowId = isRowId;
    this.unique = isUnique;
    this.indexed = isIndexed;
    this.key = isKey;
    this.searchable = isSearchable;
    this.lob = isLob;
    this.numeric = isNumeric;
    this.description = description;
    this.defaultValue = defaultValue;
    this.enumList = enumList;
  }

  public String getCatalog() { return catalog; }
  public String getSchema() { return schema; }
  public String getTable() { return table; }
  public String getColumnName() { return columnName; }
  public int getDataType() { return dataType; }
  public int getPrecision() { return precision; }
  public int getScale() { return scale; }
  public int getNullable() { return nullable; }
  public int getReadOnly() { return readOnly; }
  public boolean isRowId() { return rowId; }
  public boolean isUnique() { return unique; }
  public boolean isIndexed() { return indexed; }
  public boolean isKey() { return key; }
  public boolean isSearchable() { return searchable; }
  public boolean isLob() { return lob; }
  public boolean isNumeric() { return numeric; }
  public String getDescription() { return description; }
  public String getDefaultValue() { return defaultValue; }

  /** The ordinal position */
  public int getSource() { return ordinalPosition; }
  public String getName() { return columnName; }
  public int getType() { return dataType; }
  /** The title of the column, which is its name */
  public String getLabel() { return columnName; }

  /** The type's name; the base has none. */
  public String getTypeName() { return null; }

  /** The column's comment; the base has none. */
  public String getComment() { return null; }

  @Override
  public ColumnMetadata clone()
  {
    return new ColumnMetadata(ordinalPosition, catalog, schema, table, columnName, dataType, precision, scale, nullable, readOnly, rowId, unique, indexed, key, searchable, lob, numeric, description, defaultValue, enumList);
  }
}
