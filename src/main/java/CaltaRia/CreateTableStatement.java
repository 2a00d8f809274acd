/*
 * Parses the start of a create statement into a kind ("TABLE", "LOCAL VIEW" or "VIEW"), an
 * if-not-exists flag and a qualified name whose last part serves as both table name and alias. The
 * parsing constructor reads the kind and then hands off to parseTableName. clone and copyFrom
 * carry the two extra fields along with the inherited state.
 */
package CaltaRia;

public class CreateTableStatement extends SqlStatement {

    private boolean ifNotExists = false;
    private String tableType = "TABLE";

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    @Override
    public void writeTo(StatementWriter writer) throws Exception {

    }

    /**
     * Leaves the defaults, ifNotExists false and tableType "TABLE"; clone uses it before copyFrom
     * fills the fields.
     */
    public CreateTableStatement(StatementReader reader) {
        super(reader);
    }

    public CreateTableStatement(SqlParser parser, StatementReader reader) throws Exception {
        super(reader);
        // Skips the leading token without checking it, so the kind keyword comes next.
        parser.next();
        SqlToken next = parser.peek();
        if (next.is("TABLE")) {
            parser.next();
            tableType = "TABLE";
        } else if (next.is("LOCAL")) {
            parser.next();
            parser.expect("VIEW");
            tableType = "LOCAL VIEW";
        } else {
            // Anything other than TABLE or LOCAL must itself be VIEW; e.g. "VIEW v" sets tableType
            // to "VIEW".
            parser.expect("VIEW");
            tableType = "VIEW";
        }

        parseTableName(parser);
    }

    @Override
    public Object clone() {
        CreateTableStatement statement = new CreateTableStatement(null);
        statement.copyFrom(this);
        return statement;
    }

    public String getTableType() {
        return tableType;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        CreateTableStatement statement = (CreateTableStatement) other;
        ifNotExists = statement.ifNotExists;
        tableType = statement.tableType;
    }

    private void parseTableName(SqlParser parser) throws Exception {
        SqlToken next = parser.peek();
        // IF NOT EXISTS sets ifNotExists.
        if (next.is("IF")) {
            parser.next();
            parser.expect("NOT");
            parser.expect("EXISTS");
            ifNotExists = true;
            next = parser.peek();
        }

        // Checked after the optional clause, so "IF NOT EXISTS" followed by nothing still reports
        // the missing name.
        if (next.isEnd()) {
            throw parser.error(Messages.get("Expected table name but statement ended prematurely."));
        }

        // Part 2 is the table name and is used for both the name and the alias. Parts 0 and 1 go
        // in as the first two TableReference arguments.
        String[] nameParts = NameParser.parseQualifiedName(parser, getReader());
        tableName = nameParts[2];
        table = new TableReference(nameParts[0], nameParts[1], tableName, tableName);
    }
}
