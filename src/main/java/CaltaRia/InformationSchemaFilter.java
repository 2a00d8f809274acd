package CaltaRia;

/**
 * Collects the schema and table name from equality conditions on information-schema columns.
 */
final class InformationSchemaFilter implements ExpressionVisitor
{
    private String schemaName;
    private String tableName;
    private final String catalog;
    
    public InformationSchemaFilter() {
        this.catalog = "";
    }
    
    public InformationSchemaFilter(final String catalog) {
        this.catalog = catalog;
    }
    
    /**
     * Tables, argument lists and subqueries are not searched.
     */
    @Override
    public void visitTable(final TableReference rs) throws ExecException {
    }
    
    @Override
    public void visitArgumentList(final ValueList al) throws ExecException {
    }
    
    @Override
    public void visitSubQuery(final SubQuery sq) throws ExecException {
    }
    
    @Override
    public void visitExpression(final Expression expr) throws ExecException {
        if (!(expr instanceof Comparison)) {
            return;
        }
        final Comparison g = (Comparison)expr;
        if (g.getOperator() != ComparisonOperator.EQUAL) {
            return;
        }
        // Only column = 'string' matches; a literal on the left, as in 'x' = TABLE_NAME, is
        // ignored. A later match overwrites an earlier one.
        if (g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("TABLE_NAME", g.getColumnName())) {
            this.tableName = g.getRight().getLiteral().getString("");
            return;
        }
        if (g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("TABLE_SCHEMA", g.getColumnName())) {
            this.schemaName = g.getRight().getLiteral().getString("");
            return;
        }
        // The catalog-specific columns below apply only when the catalog name matches; the default
        // empty catalog uses just TABLE_NAME and TABLE_SCHEMA.
        if (Platform.namesEqual(this.catalog, "KEY_COLUMN_USAGE")) {
            if (g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("REFERENCED_TABLE_SCHEMA", g.getColumnName())) {
                this.schemaName = g.getRight().getLiteral().getString("");
                return;
            }
            if (g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("REFERENCED_TABLE_NAME", g.getColumnName())) {
                this.tableName = g.getRight().getLiteral().getString("");
                return;
            }
            if (g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("CONSTRAINT_SCHEMA", g.getColumnName())) {
                this.schemaName = g.getRight().getLiteral().getString("");
                return;
            }
        }
        if (Platform.namesEqual(this.catalog, "ROUTINES") && g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("ROUTINE_SCHEMA", g.getColumnName())) {
            this.schemaName = g.getRight().getLiteral().getString("");
            return;
        }
        if (Platform.namesEqual(this.catalog, "PARAMETERS")) {
            if (g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("SPECIFIC_SCHEMA", g.getColumnName())) {
                this.schemaName = g.getRight().getLiteral().getString("");
                return;
            }
            // For PARAMETERS, the routine name is reported through tableName.
            if (g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("SPECIFIC_NAME", g.getColumnName())) {
                this.tableName = g.getRight().getLiteral().getString("");
                return;
            }
        }
        if (Platform.namesEqual(this.catalog, "proc") && g.getLeft() instanceof ColumnExpression && g.getRight().isLiteral() && g.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("db", g.getColumnName())) {
            this.schemaName = g.getRight().getLiteral().getString("");
            return;
        }
    }
    
    public String getSchemaName() {
        return this.schemaName;
    }
    
    public String getTableName() {
        return this.tableName;
    }
}
