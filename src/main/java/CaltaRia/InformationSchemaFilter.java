/*
 * As an expression visitor, it acts only on expressions and does nothing for tables, argument
 * lists or subqueries. Each visited equality comparison whose left side is a column and right side
 * a string literal may record the literal as the schema or table name. Which column names count
 * depends on the catalog given at construction. A later match overwrites an earlier one, and the
 * getters return null for a name no condition supplied.
 */
package CaltaRia;

/**
 * Collects the schema and table name from equality conditions on information-schema columns.
 */
final class InformationSchemaFilter implements ExpressionVisitor
{
    private String schemaName;
    private String tableName;
    /**
     * Selects extra recognized columns: KEY_COLUMN_USAGE, ROUTINES, PARAMETERS and proc each add
     * their own.
     */
    private final String catalog;
    
    public InformationSchemaFilter() {
        this.catalog = "";
    }
    
    public InformationSchemaFilter(final String catalog) {
        this.catalog = catalog;
    }
    
    @Override
    public void visitTable(final TableReference table) throws ExecException {
    }
    
    @Override
    public void visitArgumentList(final ValueList arguments) throws ExecException {
    }
    
    @Override
    public void visitSubQuery(final SubQuery subQuery) throws ExecException {
    }
    
    @Override
    public void visitExpression(final Expression expr) throws ExecException {
        if (!(expr instanceof Comparison)) {
            return;
        }
        final Comparison comparison = (Comparison)expr;
        // Only EQUAL is used; any other comparison operator leaves both names unchanged.
        if (comparison.getOperator() != ComparisonOperator.EQUAL) {
            return;
        }
        // TABLE_NAME and TABLE_SCHEMA count for every catalog. Example: TABLE_SCHEMA = 'sales'
        // sets schemaName to "sales"; a numeric literal or a column on the right is skipped.
        if (comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("TABLE_NAME", comparison.getColumnName())) {
            this.tableName = comparison.getRight().getLiteral().getString("");
            return;
        }
        if (comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("TABLE_SCHEMA", comparison.getColumnName())) {
            this.schemaName = comparison.getRight().getLiteral().getString("");
            return;
        }
        // These columns fill the same two fields, so if a query names both TABLE_SCHEMA and
        // REFERENCED_TABLE_SCHEMA, whichever is visited last wins.
        if (Platform.namesEqual(this.catalog, "KEY_COLUMN_USAGE")) {
            if (comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("REFERENCED_TABLE_SCHEMA", comparison.getColumnName())) {
                this.schemaName = comparison.getRight().getLiteral().getString("");
                return;
            }
            if (comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("REFERENCED_TABLE_NAME", comparison.getColumnName())) {
                this.tableName = comparison.getRight().getLiteral().getString("");
                return;
            }
            if (comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("CONSTRAINT_SCHEMA", comparison.getColumnName())) {
                this.schemaName = comparison.getRight().getLiteral().getString("");
                return;
            }
        }
        // ROUTINE_SCHEMA supplies the schema only for ROUTINES.
        if (Platform.namesEqual(this.catalog, "ROUTINES") && comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("ROUTINE_SCHEMA", comparison.getColumnName())) {
            this.schemaName = comparison.getRight().getLiteral().getString("");
            return;
        }
        // For PARAMETERS, SPECIFIC_NAME is stored as the table name and SPECIFIC_SCHEMA as the
        // schema.
        if (Platform.namesEqual(this.catalog, "PARAMETERS")) {
            if (comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("SPECIFIC_SCHEMA", comparison.getColumnName())) {
                this.schemaName = comparison.getRight().getLiteral().getString("");
                return;
            }
            if (comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("SPECIFIC_NAME", comparison.getColumnName())) {
                this.tableName = comparison.getRight().getLiteral().getString("");
                return;
            }
        }
        // For proc, the db column supplies the schema.
        if (Platform.namesEqual(this.catalog, "proc") && comparison.getLeft() instanceof ColumnExpression && comparison.getRight().isLiteral() && comparison.getRight().getLiteral().getType() == ValueType.STRING && Platform.namesEqual("db", comparison.getColumnName())) {
            this.schemaName = comparison.getRight().getLiteral().getString("");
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
