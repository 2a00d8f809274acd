/*
 * Holds the position, location, type, size and flags of a column. The wide constructor stores its
 * arguments as given. The listing constructor chains to it with fixed defaults and then sets the
 * extra fields, and withType builds on the listing constructor. clone copies every field, so a
 * clone keeps fields that only withType or the listing constructor set.
 */
package CaltaRia;

import java.util.Hashtable;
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
  /**
   * The listing constructor gives 1 for nullable and 0 for no nulls. The wide constructor takes
   * any code, and isNullable treats every non-zero one, such as 2 for unknown, as nullable.
   */
  protected int nullable;
  /**
   * 0 means writable, as isUpdatable tests, and any other value makes the column read-only.
   */
  protected int readOnly;
  private boolean rowId;
  private boolean unique;
  private boolean indexed;
  /**
   * key and primaryKey are separate fields. The wide constructor sets only key, so its columns
   * report isPrimaryKey false; the listing constructor sets both from one flag.
   */
  private boolean key;
  private boolean searchable;
  private boolean lob;
  private boolean numeric;
  protected String description;
  protected String defaultValue;
  protected List<String> enumList;
  private String typeName;
  private String comment;
  private String tableType;
  private String remarks;
  private int radix;
  private boolean autoIncrement;
  private boolean generated;
  private boolean uniqueIdentifier;
  private boolean primaryKey;
  private boolean identity;
  /**
   * Set by the listing constructor, withType and clone, and null after the wide constructor.
   */
  private Hashtable<String, Object> properties;

  /**
   * Stores all twenty arguments unchanged with no checks; typeName, comment and every field
   * declared after them keep null, 0 or false.
   */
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

  /**
   * A table column as the metadata listings give it: precision holds the column size and scale the
   * decimal digits; it is nullable (columnNullable) or not (columnNoNulls), and writable.
   */
  public ColumnMetadata(int ordinalPosition, String catalog, String schema, String table, String columnName, int dataType, String typeName, int columnSize, int decimalDigits, boolean autoIncrement, boolean generated, boolean searchable, boolean nullable, boolean uniqueIdentifier, boolean primaryKey, boolean identity, String comment, Object defaultValue, Hashtable<String, Object> properties)
  {
    // primaryKey fills both unique and key. rowId, indexed, lob and numeric are false, the
    // description and enum list are null, and the default value is kept as its toString text.
    this(ordinalPosition, catalog, schema, table, columnName, dataType, columnSize, decimalDigits, nullable ? 1 : 0, 0, false, primaryKey, false, primaryKey, searchable, false, false, null, defaultValue == null ? null : defaultValue.toString(), null);
    this.typeName = typeName;
    this.comment = comment;
    this.autoIncrement = autoIncrement;
    this.generated = generated;
    this.uniqueIdentifier = uniqueIdentifier;
    this.primaryKey = primaryKey;
    this.identity = identity;
    this.properties = properties;
  }

  /**
   * A copy of desc with the values given.
   */
  public static ColumnMetadata withType(ColumnMetadata desc, int ordinalPosition, String catalog, String schema, String table, String tableType, String columnName, String remarks, int dataType, int radix, String typeName, int columnSize, int decimalDigits, boolean autoIncrement, boolean generated, boolean searchable, boolean nullable, boolean uniqueIdentifier, boolean primaryKey, boolean identity, String comment, Hashtable<String, Object> properties)
  {
    // From desc only the default value is carried over; its description, flags and enum list are
    // not.
    ColumnMetadata column = new ColumnMetadata(ordinalPosition, catalog, schema, table, columnName, dataType, typeName, columnSize, decimalDigits, autoIncrement, generated, searchable, nullable, uniqueIdentifier, primaryKey, identity, comment, desc.getDefaultValue(), properties);
    // Apart from clone, tableType, remarks and radix are set only here, so they stay null or 0
    // after either constructor.
    column.tableType = tableType;
    column.remarks = remarks;
    column.radix = radix;
    return column;
  }

  public int getOrdinal() { return ordinalPosition; }
  public String getName() { return columnName; }
  public String getColumn() { return columnName; }
  public String getTableType() { return tableType; }
  public String getRemarks() { return remarks; }
  public int getRadix() { return radix; }
  /**
   * Precision doubles as the column size that the listing constructor receives.
   */
  public int getColumnSize() { return precision; }
  public int getLength() { return precision; }
  /** Every column listed is included */
  public boolean isIncluded() { return true; }
  public boolean isUpdatable() { return readOnly == 0; }
  public boolean isAutoIncrement() { return autoIncrement; }
  public boolean isGenerated() { return generated; }
  public boolean isNullable() { return nullable != 0; }
  public boolean isUniqueIdentifier() { return uniqueIdentifier; }
  public boolean isPrimaryKey() { return primaryKey; }
  public boolean isIdentity() { return identity; }
  public Hashtable<String, Object> getProperties() { return properties; }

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
  public int getType() { return dataType; }
  /** The title of the column, which is its name */
  public String getLabel() { return columnName; }

  /** The type's name, if given. */
  public String getTypeName() { return typeName; }

  /** The column's comment, if given. */
  public String getComment() { return comment; }

  @Override
  public ColumnMetadata clone()
  {
    // Builds through the wide constructor, then copies the fields it does not take.
    ColumnMetadata column = new ColumnMetadata(ordinalPosition, catalog, schema, table, columnName, dataType, precision, scale, nullable, readOnly, rowId, unique, indexed, key, searchable, lob, numeric, description, defaultValue, enumList);
    column.typeName = typeName;
    column.comment = comment;
    column.tableType = tableType;
    column.remarks = remarks;
    column.radix = radix;
    column.autoIncrement = autoIncrement;
    column.generated = generated;
    column.uniqueIdentifier = uniqueIdentifier;
    column.primaryKey = primaryKey;
    column.identity = identity;
    // The copy is shallow: the properties table and enum list are shared with the original, so
    // changing one changes both.
    column.properties = properties;
    return column;
  }
}
