/*
 * Adjusts metadata before the inherited filtering runs. For table rows, it keeps or drops the
 * catalog and schema according to mask, fills nulls from the two defaults and cuts the name to
 * maxLength, building a replacement row only when some value changed. For schema entries, it
 * rewrites a cloned schema and substitutes it when the rewrite reports a change.
 */
package CaltaRia;

final class TableRowFilter extends MetadataFilter {

    /**
     * A value of 0 or below leaves names uncut.
     */
    private int maxLength = -1;

    public static final int FLAG_ONE = 0x1;
    public static final int FLAG_TWO = 0x2;
    public static final int FLAG_FOUR = 0x4;
    public static final int FLAG_ALL = FLAG_ONE | FLAG_TWO | FLAG_FOUR;

    /**
     * All flags are set by default, so catalog and schema are kept unless cleared.
     */
    private int mask = FLAG_ALL;
    private String defaultSchema = null;
    private String defaultName = null;

    public TableRowFilter() {

    }

    public void setMaxLength(int value) {
        maxLength = value;
    }

    public void setMask(int value) {
        mask = value;
    }

    public void setDefaultSchema(String value) {
        defaultSchema = value;
    }

    public void setDefaultName(String value) {
        defaultName = value;
    }

    @Override
    protected TableRef filterTable(TableRef row) throws Exception {
        if (kind == MetadataKind.TABLE) {
            String catalogValue = null;
            String catalog = row.getCatalog();
            // Without FLAG_FOUR the catalog becomes null and is dropped from the row; with it, a
            // null catalog takes defaultSchema.
            if ((mask & FLAG_FOUR) > 0) {
                catalogValue = catalog;
                if (catalogValue == null) {
                    catalogValue = defaultSchema;
                }
            }

            String schemaValue = null;
            String schema = row.getSchema();
            // Same rule for the schema under FLAG_TWO, defaulting to defaultName. Example: mask 2,
            // catalog "c", schema null and defaultName "s" give catalog null and schema "s".
            if ((mask & FLAG_TWO) > 0) {
                schemaValue = schema;
                if (schemaValue == null) {
                    schemaValue = defaultName;
                }
            }

            String oldName = row.getName();
            String newName = oldName;
            // Example: maxLength 5 turns "orders_2" into "order"; names already within the limit
            // stay as they are.
            if (maxLength > 0 && newName != null) {
                if (newName.length() > maxLength) {
                    newName = newName.substring(0, maxLength);
                }
            }

            boolean modified = false;
            // Compares before and after values with TextUtil.sameText; if none differs, the
            // original row object is passed on.
            if (!TextUtil.sameText(catalog, catalogValue) || !TextUtil.sameText(schema, schemaValue)
                    || !TextUtil.sameText(oldName, newName)) {
                modified = true;
            }

            if (modified) {
                // Without an existing alias, the old uncut name becomes the alias, so a shortened
                // row still carries its full name.
                row = new TableRef(
                    catalogValue,
                    schemaValue,
                    newName,
                    row.hasAlias() ? row.getAlias() : oldName,
                    row.getType(),
                    row.getRemarks(),
                    row.getTypeCatalog(),
                    row.getTypeSchema(),
                    row.getTypeName()
                );
            }
        }

        return super.filterTable(row);
    }

    @Override
    protected MetadataEntry filterEntry(MetadataEntry value) throws Exception {
        if (value instanceof SchemaEntry) {
            SchemaHolder schemaValue = (SchemaHolder) value.getValue();
            // Rewrites the clone rather than the entry's schema object, and builds a new entry
            // only when rewrite reports a change.
            SchemaDefinition newSchema = (SchemaDefinition) schemaValue.getSchema().clone();
            SchemaRewriter processor = new SchemaRewriter(newSchema);
            boolean modified = this.rewrite(processor);
            if (modified) {
                value = new SchemaEntry(value.getKey(), new SchemaHolder(newSchema));
            }
        }

        return super.filterEntry(value);
    }
}
