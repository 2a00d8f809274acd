/*
 * Builds the rows of a foreign-key system table. The constructor declares eleven named columns,
 * and buildRows loads key definitions through the pool's connection settings and turns each one
 * into a row. The ForeignKeyType parameter picks the direction. FOREIGNKEY_TYPE_EXPORT filters by
 * referenced catalog, schema and table, and any other value filters by the referencing ones. Keys
 * are fetched with the filters' plain values, then screened against the filters' patterns on
 * catalog and schema. A failed lookup is logged and gives an empty list instead of an error.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class ForeignKeysResult extends SystemTable {
	/**
	 * These column indexes match the positions in the columns array and the slots that each row
	 * Vector fills.
	 */
	public final static int COL_CATALOG_NAME = 0;
	public final static int COL_SCHEMA_NAME = 1;
	public final static int COL_TABLE_NAME = 2;
	public final static int COL_COLUMN_NAME = 3;
	public final static int COL_PRIMARY_KEY_NAME = 4;
	public final static int COL_FOREIGN_KEY_NAME = 5;
	public final static int COL_REF_CATALOG_NAME = 6;
	public final static int COL_REF_SCHEMA_NAME = 7;
	public final static int COL_REF_TABLE_NAME = 8;
	public final static int COL_REF_COLUMN_NAME = 9;
	public final static int COL_FOREIGN_KEY_TYPE = 10;

	public ForeignKeysResult() throws Exception {
		super("sys_foreignkeys");
		// No extra columns are declared, so the columns array holds exactly these eleven entries.
		columnCount = 11;
		extraColumns = new ExtraColumn[] {};
		columns = new ColumnMetadata[columnCount + extraColumns.length];
		columns[0] = createColumn(ForeignKeysResult.COL_CATALOG_NAME, "CatalogName", 255);
		columns[1] = createColumn(ForeignKeysResult.COL_SCHEMA_NAME, "SchemaName", 255);
		columns[2] = createColumn(ForeignKeysResult.COL_TABLE_NAME, "TableName", 512);
		columns[3] = createColumn(ForeignKeysResult.COL_COLUMN_NAME, "ColumnName", 512);
		columns[4] = createColumn(ForeignKeysResult.COL_PRIMARY_KEY_NAME, "PrimaryKeyName", 255);
		columns[5] = createColumn(ForeignKeysResult.COL_FOREIGN_KEY_NAME, "ForeignKeyName", 255);
		columns[6] = createColumn(ForeignKeysResult.COL_REF_CATALOG_NAME, "ReferencedCatalogName", 512);
		columns[7] = createColumn(ForeignKeysResult.COL_REF_SCHEMA_NAME, "ReferencedSchemaName", 512);
		columns[8] = createColumn(ForeignKeysResult.COL_REF_TABLE_NAME, "ReferencedTableName", 512);
		columns[9] = createColumn(ForeignKeysResult.COL_REF_COLUMN_NAME, "ReferencedColumnName", 512);
		columns[10] = createColumn(ForeignKeysResult.COL_FOREIGN_KEY_TYPE, "ForeignKeyType", 20);
		initialize();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<ResultRow> buildRows(ConnectionPool pool, Command cmd, ParameterList pl) throws Exception {
		ConnectionSettings settings = ((PooledDataSource)pool).getSettings();
		
		// Determine the table filter to use
		String type = getParameterValue(cmd, "ForeignKeyType", pl);
		StringBuilder normalizedType = new StringBuilder();
		// The type is normalized before the case-insensitive comparison, so matching uses its
		// normalized form.
		Platform.normalizeName(type, normalizedType);
		int keyType;
		SystemTable.Filter catalogFilter;
		SystemTable.Filter schemaFilter;
		SystemTable.Filter tableFilter;
		// Type 2 is export, where keys are found by the table they reference. Every other value,
		// including an absent one, falls to import, type 1.
		if (Platform.equalsIgnoreCase("FOREIGNKEY_TYPE_EXPORT", normalizedType.toString())) {
			keyType = 2;
	        catalogFilter = getFilter(cmd, "ReferencedCatalogName", pl);
	        schemaFilter = getFilter(cmd, "ReferencedSchemaName", pl);
	        tableFilter = getFilter(cmd, "ReferencedTableName", pl);
		} else {
			keyType = 1;
	        catalogFilter = getFilter(cmd, "CatalogName", pl);
	        schemaFilter = getFilter(cmd, "SchemaName", pl);
	        tableFilter = getFilter(cmd, "TableName", pl);
		}
		
		// Load the foreign key definitions
		ForeignKeyRow[] keys = null;
		try {
			// Only the filters' value fields go to the lookup; their pattern fields are applied
			// afterwards in the loop.
			keys = settings.getForeignKeys(catalogFilter.value, schemaFilter.value, tableFilter.value, keyType);
		} catch (Exception e) {
			settings.log(ExceptionFormatter.format(e), 1, "SQL ", "Transc");
		}
		// This is also reached when the lookup threw, because keys stays null after the logged
		// exception.
		if (keys == null) {
			return new ArrayList();
		}
		
        // Convert the foreign keys into a result set
		List rows = new ArrayList();
		for (int a = 0; a < keys.length; a++) {
            final ForeignKeyRow key = keys[a];
            
            // The pattern check uses the side that was filtered on: referenced names for export,
            // the key's own names for import.
            String filterCatalog = keyType == 2 ? key.getReferencedCatalogName() : key.getCatalogName();
            String filterSchema = keyType == 2 ? key.getReferencedSchemaName() : key.getSchemaName();
            if (catalogFilter.pattern != null && !Platform.matchesPattern(catalogFilter.pattern, filterCatalog)) {
            	continue;
            }
            // A key with a null schema name passes the schema pattern, while the catalog check
            // makes no such allowance for null.
            if (schemaFilter.pattern != null && filterSchema != null && !Platform.matchesPattern(schemaFilter.pattern, filterSchema)) {
            	continue;
            }
            
            Vector row = new Vector(columns.length);
            // setSize fills the vector with nulls so that set() can write by column index.
            row.setSize(columns.length);

            row.set(ForeignKeysResult.COL_CATALOG_NAME, key.getCatalogName());
            row.set(ForeignKeysResult.COL_SCHEMA_NAME, key.getSchemaName());
            row.set(ForeignKeysResult.COL_TABLE_NAME, key.getTableName());
            row.set(ForeignKeysResult.COL_COLUMN_NAME, key.getColumnName());
            row.set(ForeignKeysResult.COL_PRIMARY_KEY_NAME, key.getPrimaryKeyName());
            row.set(ForeignKeysResult.COL_FOREIGN_KEY_NAME, key.getForeignKeyName());
            String referencedName = key.getReferencedCatalogName();
            // Missing referenced catalog and schema names are replaced with the connection's
            // defaults, while the key's own catalog and schema are stored as given.
            row.set(ForeignKeysResult.COL_REF_CATALOG_NAME, referencedName != null ? referencedName : settings.getDefaultCatalog());
            referencedName  = key.getReferencedSchemaName();
            row.set(ForeignKeysResult.COL_REF_SCHEMA_NAME, referencedName != null ? referencedName : settings.getDefaultSchema());
            row.set(ForeignKeysResult.COL_REF_TABLE_NAME, key.getReferencedTableName());
            row.set(ForeignKeysResult.COL_REF_COLUMN_NAME, key.getReferencedColumnName());
            row.set(ForeignKeysResult.COL_FOREIGN_KEY_TYPE, keyType == 2 ? "FOREIGNKEY_TYPE_EXPORT" : "FOREIGNKEY_TYPE_IMPORT");
            
            // Extra-column values are appended after the fixed slots; this class declares none.
            addExtraValues(row, key);
            
            rows.add(new LogRequestCallback(new ItemNode("", new RowValues(false, schema, row, null)), true));
		}

		return rows;
	}
}
