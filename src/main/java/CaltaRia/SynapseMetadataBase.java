/*
 * Abstract base for metadata sources over a database connection. It keeps the connection settings,
 * session, options and the connection's TypeMapper for subclasses, and declares the listing
 * queries they implement. Static helpers turn a table's column metadata into ColumnInfo entries
 * and check for updatable columns. The nested SqlTypes quotes qualified names and maps type names
 * to java.sql.Types codes.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

abstract class SynapseMetadataBase implements MetadataSource {

	protected final SynapseSession session;

	protected final ConnectionSettings connection;

	protected final ConnectionOptions config;

	protected final Integer unsetId = -1;

	protected final TypeMapper dbMetadata;

	protected static final SqlTypes sqlTypes = new SqlTypes();

	public SynapseMetadataBase(ConnectionSettings connection, SynapseSession session, ConnectionOptions config)
	{
		this.connection = connection;
		this.session = session;
		this.config = config;

		// The TypeMapper is read once, at construction.
		this.dbMetadata = connection.getTypeMapper();
	}

	abstract IndexRow[] listProcedures(String catalogName, String schemaNamePattern, String procedureName) throws Exception;

	abstract ForeignKeyRow[] listColumns(String catalogName, String schemaNamePattern, String tableName, int columnNameCondition) throws Exception;

	public abstract ColumnMetadata[] listTables(String catalogName, String schemaNamePattern, String tableNamePattern) throws Exception;

	abstract ProcedureRow[] listSchemas(String catalogName, String schemaNamePattern) throws Exception;

	abstract ProcedureColumnRow[] listTablePrivileges(String catalogName, String schemaNamePattern, String tableNamePattern) throws Exception;

	abstract TableRow[] listTablesOfTypes(String catalogName, String schemaNamePattern,
			String tableNamePattern, String[] types) throws Exception;

	abstract SchemaRow[] listFunctions(String catalogName) throws Exception;

	abstract CatalogRow[] listTableTypes() throws Exception;

	/**
	 * Safe toString method to avoid NullPointerException.
	 */
	static String toStringOrNull(Object o)
	{
		return (o == null) ? null : o.toString();
	}

	/**
	 * Columns come from ColumnMetadataQuery for the given catalog, schema and table; only those
	 * whose isIncluded is true are kept, in their original order. With setOrdinals the kept
	 * columns are renumbered from 0, so skipping the second of three gives ordinals 0 and 1;
	 * otherwise each keeps getOrdinal().
	 */
	static ColumnInfo[] buildColumnInfos(MetadataSource db, String tableCat, String tableSchem, String tableName, boolean setOrdinals) throws Exception
	{
		ColumnMetadata[] cols = ColumnMetadataQuery.forTable(db, tableCat, tableSchem, tableName).getColumns();

		List columns;
		columns = new ArrayList();
		int index = 0;
		for (int i = 0; i < cols.length; i++) {
			ColumnMetadata column = cols[i];
			if (column.isIncluded()) {
				ColumnInfo info = ColumnInfo
						.withOverrides(setOrdinals ? index++ : column.getOrdinal(), column.getName(),
								column.getDataType(), column.getTypeName(), column.getColumnSize(), column);
				columns.add(info);
			}
		}
		// An empty array results when no column is included.
		return (ColumnInfo[]) columns.toArray(new ColumnInfo[0]);
	}

	/**
	 * Returns true at the first updatable column; an empty array gives false.
	 */
	static boolean anyUpdatable(ColumnMetadata[] columns)
	{
		for (ColumnMetadata ci : columns)
			if (ci.isUpdatable())
				return true;
		return false;
	}

	static class SqlTypes {
		
		/**
		 * Each non-null part is wrapped in double quotes and joined with dots, and nulls leave no
		 * empty segment: (null, "dbo", "t", null) gives "dbo"."t", and all nulls give an empty
		 * string.
		 */
		public static String quoteQualifiedName(String catalog, String schema, String table, String column) {
			StringBuffer name = new StringBuffer();
			if (catalog != null) {
				name.append("\"").append(catalog).append("\"");
			}
			if (schema != null) {
				if (name.length() > 0)
					name.append(".");
				name.append("\"").append(schema).append("\"");
			}
			if (table != null) {
				if (name.length() > 0)
					name.append(".");
				name.append("\"").append(table).append("\"");
			}
			if (column != null) {
				if (name.length() > 0)
					name.append(".");
				name.append("\"").append(column).append("\"");
			}
			return name.toString();
		}
		
		/**
		 * Names are compared with Platform.textEquals in the order written, and the first hit
		 * wins; "identity" variants map like their base type. Several names share a code: money
		 * and smallmoney give DECIMAL, real gives FLOAT, and char through ntext, xml and table
		 * give VARCHAR.
		 */
		public static int toJdbcType(String sqlType) throws Exception
		{
			if (Platform.textEquals("bigint", sqlType) || Platform.textEquals("bigint identity", sqlType))
				return java.sql.Types.BIGINT;

			if (Platform.textEquals("numeric", sqlType) || Platform.textEquals("numeric identity", sqlType))
				return java.sql.Types.DECIMAL;

			if (Platform.textEquals("bit", sqlType))
				return java.sql.Types.BOOLEAN;

			if (Platform.textEquals("smallint", sqlType) || Platform.textEquals("smallint identity", sqlType))
				return java.sql.Types.SMALLINT;

			if (Platform.textEquals("decimal", sqlType) || Platform.textEquals("decimal identity", sqlType))
				return java.sql.Types.DECIMAL;

			if (Platform.textEquals("smallmoney", sqlType))
				return java.sql.Types.DECIMAL;

			if (Platform.textEquals("money", sqlType))
				return java.sql.Types.DECIMAL;

			if (Platform.textEquals("int", sqlType) || Platform.textEquals("int identity", sqlType))
				return java.sql.Types.INTEGER;

			if (Platform.textEquals("tinyint", sqlType) || Platform.textEquals("tinyint identity", sqlType))
				return java.sql.Types.TINYINT;

			// UniqueIdentifier returns the fixed code 66647, not a java.sql.Types constant.
			if (Platform.textEquals("UniqueIdentifier", sqlType))
				return 66647;

			if (Platform.textEquals("float", sqlType))
				return java.sql.Types.FLOAT;

			if (Platform.textEquals("real", sqlType))
				return java.sql.Types.FLOAT;

			if (Platform.textEquals("date", sqlType))
				return java.sql.Types.DATE;

			// Every date-time name other than date and time maps to TIMESTAMP, datetimeoffset
			// included.
			if (Platform.textEquals("datetimeoffset", sqlType))
				return java.sql.Types.TIMESTAMP;

			if (Platform.textEquals("datetime2", sqlType))
				return java.sql.Types.TIMESTAMP;

			if (Platform.textEquals("smalldatetime", sqlType))
				return java.sql.Types.TIMESTAMP;

			if (Platform.textEquals("datetime", sqlType))
				return java.sql.Types.TIMESTAMP;

			if (Platform.textEquals("time", sqlType))
				return java.sql.Types.TIME;

			if (Platform.textEquals("char", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("varchar", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("text", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("nchar", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("nvarchar", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("ntext", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("binary", sqlType))
				return java.sql.Types.BINARY;

			if (Platform.textEquals("varbinary", sqlType))
				return java.sql.Types.BINARY;

			if (Platform.textEquals("image", sqlType))
				return java.sql.Types.BINARY;

			// Here timestamp and rowversion are matched as binary types, not date-times.
			if (Platform.textEquals("timestamp", sqlType) || Platform.textEquals("rowversion", sqlType))
				return java.sql.Types.BINARY;

			if (Platform.textEquals("xml", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("table", sqlType))
				return java.sql.Types.VARCHAR;

			if (Platform.textEquals("hierarchyid", sqlType))
				return java.sql.Types.BINARY;

			if (Platform.textEquals("geography", sqlType) || Platform.textEquals("geometry", sqlType))
				return java.sql.Types.BINARY;

			if (Platform.textEquals("sql_variant", sqlType))
				return java.sql.Types.BINARY;

			// Only "table type" maps to JAVA_OBJECT; plain "table" above gives VARCHAR.
			if (Platform.textEquals("table type", sqlType))
				return java.sql.Types.JAVA_OBJECT;

			// cursor is the only name rejected with an error; any name not listed returns -99
			// instead of failing.
			if (Platform.textEquals("cursor", sqlType))
				throw ErrorFactory.create(null, "The data type '{0}' is not supportted.", new Object[]
						{ sqlType });
			
			return -99;
		}
	}
}
